package com.ti.ccstudio.core;

/**
 * Interface that can be used to indicate an assembly-like language (GNU asm,
 * TI asm, etc.)
 */
public interface ITIASMLanguage {
	
    /**
     * Returns an array of valid characters for marking a line comment in the
     * assembler language.
     */
	public char[] getLineCommentCharacters();
	
	/**
     * Returns the line separator character used to separate assembly
     * statements
     */
	public char getLineSeparatorCharacter();
	
    /**
     * Returns an array of valid directive keywords that begin with '.'.
     */
	public String[] getDirectiveKeywords();
	
    /**
     * Returns an array of valid preprocessor keywords that begin with '#'.
     */
	public String[] getPreprocessorKeywords();
	
	/**
     * Returns an array of valid keywords for the assembly language. These
     * keywords do not begin with either '#' or '.'.
     */
	public String[] getKeywords();
}
