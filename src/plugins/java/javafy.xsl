<?xml version="1.0" encoding="UTF-8"?>
<!-- document XML of the java mode (string literals escaped, arrays already Java) to Java source -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:j="http://ralveria/plugin/java">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="j:package">
    <xsl:text>package </xsl:text><xsl:value-of select="normalize-space(.)"/><xsl:text>;&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="j:class">
    <xsl:text>&#10;public class </xsl:text><xsl:value-of select="@name"/><xsl:text> {&#10;</xsl:text>
    <xsl:apply-templates/>
    <xsl:text>&#10;}&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="j:stringliteral">
    <xsl:text>"</xsl:text><xsl:value-of select="."/><xsl:text>"</xsl:text>
  </xsl:template>
</xsl:stylesheet>
