/*
 * Declares a driver's diagnostic buffer operations: log on with data, read and acknowledge errors
 * through N_mmi records, and log out.
 */
package com.prinofen.factorycast.comm;

/**
 * Access to a PLC's diagnostic buffer.
 */
public interface DiagnosticBufferHandlerInterface
{
	short logonDiagBuffer(byte[] data, N_mmi nmi) throws Exception;

	short logoutDiagBuffer(N_mmi nmi) throws Exception;

	boolean readNextErrorDiagBuffer(N_mmi nmi, AlarmObject alarm, ResultReadNextError resultReadNextError) throws Exception;

	boolean ackErrorDiagBuffer(N_mmi nmi, int errNum) throws Exception;
}
