/*
 * Extends VarInfo with descriptive values that are fixed at construction, plus a rangeConflict
 * flag that is the only field that can change later. The extra fields are not part of the line
 * that the inherited writeData produces, which holds VarInfo's fields only; as non-transient
 * fields they are still included in Java serialization.
 */
package com.prinofen.vars;

import java.io.Serializable;

public class SymbolItem extends VarInfo implements Serializable
{
	static final long serialVersionUID = 5654737793832495008L;

	private int initValue;
    private int referenceCount;
    private boolean protectedMemory;
    private String comments;
    private String customString;

    private String startAddress;
    private String endAddress;

    private boolean rangeConflict;

    public SymbolItem(  String symbolname, String symbolalias, long symbolid,
                        int offset, int datatype, short variableType, short protocolType, boolean readOnly, String group, String location, String unit, String resoultion,
                        int initValue, int referenceCount, boolean protectedMemory, String comments, String customString,
                        String startAddress, String endAddress )
    {
        // Arguments reach VarInfo in its own order: symbolalias becomes address, protocolType
        // becomes symbolType, location becomes networkAddress and resoultion becomes scale.
        super( symbolname, symbolalias, symbolid, offset, datatype, variableType, protocolType, readOnly, group, location, unit, resoultion );

        this.initValue              = initValue;
        this.referenceCount         = referenceCount;
        this.protectedMemory        = protectedMemory;
        this.comments               = comments;
        this.customString           = customString;

        this.startAddress           = startAddress;
        this.endAddress             = endAddress;

        // A new item starts with no range conflict, and setRangeConflict is the only way to change
        // it.
        this.rangeConflict          = false;
    }


    // Getters.
    public int getInitValue()
    {
    	return initValue;
    }

    public int getReferenceCount()
    {
    	return referenceCount;
    }

    public boolean getProtectedMemory()
    {
    	return protectedMemory;
    }

    public String getComments()
    {
		return comments;
    }

    public String getCustomString()
    {
		return customString;
    }

    public String getStartAddress()
    {
		return startAddress;
    }

    public String getEndAddress()
    {
		return endAddress;
    }

    public boolean getRangeConflict()
    {
    	return rangeConflict;
    }

    public void setRangeConflict( boolean flag)
    {
    	this.rangeConflict = flag;
    }
}
