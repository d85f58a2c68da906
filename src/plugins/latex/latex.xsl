<?xml version="1.0" encoding="UTF-8"?>
<!-- document XML of the latex mode (text already escaped) to LaTeX source -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:l="http://sgmle/schema/latex">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="l:documentclass">
    <xsl:text>\documentclass</xsl:text>
    <xsl:if test="string(@options)">[<xsl:value-of select="@options"/>]</xsl:if>
    <xsl:text>{</xsl:text><xsl:value-of select="@class"/><xsl:text>}&#10;</xsl:text>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="l:document">
    <xsl:text>\begin{document}&#10;</xsl:text>
    <xsl:apply-templates/>
    <xsl:text>&#10;\end{document}&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="l:paragraph">
    <xsl:text>&#10;&#10;</xsl:text>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="l:endline">
    <xsl:text>\\&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="l:rawlatex">
    <xsl:value-of select="."/>
  </xsl:template>

  <xsl:template match="l:equation">
    <xsl:text>\begin{equation}</xsl:text>
    <xsl:apply-templates/>
    <xsl:text>\end{equation}</xsl:text>
  </xsl:template>
</xsl:stylesheet>
