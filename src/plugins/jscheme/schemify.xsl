<?xml version="1.0" encoding="UTF-8"?>
<!-- document XML of the jscheme mode to Scheme source: the document's text -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
</xsl:stylesheet>
