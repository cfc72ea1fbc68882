package com.prinofen.namespace;

import com.prinofen.vars.VarInfo;

/**
 * Looks up the variables of a symbol table.
 */
public interface VarLookupInterface
{
	VarInfo get(String sym);
}
