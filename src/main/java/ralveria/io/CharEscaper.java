package ralveria.io;

/**
 * Interface to be implemented by classes that need to escape characters that cannot be encoded in a
 * given character set.
 * 
 */
public interface CharEscaper {

    /**
     * @param codepoint
     * @return the string used to replace <code>codepoint</code> or null iff the string cannot be
     *         escaped
     */
    public String escapeChar(final int codepoint);

}
