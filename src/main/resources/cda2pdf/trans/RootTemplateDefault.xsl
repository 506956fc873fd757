<?xml version="1.0" encoding="UTF-8"?>
<!-- Stylesheet für alle Dokumente außer Impfdokumenten -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
   xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:hl7="urn:hl7-org:v3" exclude-result-prefixes="hl7">

   <xsl:include href="cda2pdf/trans/CommonTemplates.xsl"/>

   <xsl:template name="documentContent">
      <xsl:call-template name="documentHeader"/>
      <xsl:apply-templates select="$doc/hl7:component/*"/>
      <xsl:call-template name="documentFooter"/>
   </xsl:template>

</xsl:stylesheet>
