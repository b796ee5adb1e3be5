package com.valtevik.tokenmarker.cpp;

import com.valtevik.tokenmarker.c.CTokens;

/**
 * The CPP tokens defined by the corresponding token marker
 *
 * 
 */
public class CPPTokens extends CTokens {
	// Keywords are the same as for C. 
}
