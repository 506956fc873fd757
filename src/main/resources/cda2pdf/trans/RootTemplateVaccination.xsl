<?xml version="1.0" encoding="UTF-8"?>
<!-- Stylesheet für Impfdokumente: Impfungen als Tabelle, optional mit Impfempfehlungen -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
   xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:hl7="urn:hl7-org:v3" exclude-result-prefixes="hl7">

   <xsl:include href="cda2pdf/trans/CommonTemplates.xsl"/>

   <xsl:param name="vaccinationFullDetails" select="'1'"/>
   <xsl:param name="showRecommendationView" select="'0'"/>
   <xsl:param name="bannerText" select="''"/>

   <xsl:template name="documentContent">
      <xsl:if test="$showRecommendationView = '1'">
         <fo:block border="1pt solid #C00000" padding="4pt" space-after="8pt" font-weight="bold"><xsl:value-of select="$bannerText"/></fo:block>
      </xsl:if>
      <xsl:call-template name="documentHeader"/>
      <xsl:apply-templates select="$doc/hl7:component/*"/>
      <xsl:if test="$showRecommendationView = '1'">
         <fo:block space-before="8pt">
            <xsl:call-template name="sectionTitle"><xsl:with-param name="title">Impfempfehlungen</xsl:with-param></xsl:call-template>
            <xsl:call-template name="vaccinationTable">
               <xsl:with-param name="entries" select="$doc//hl7:substanceAdministration[@moodCode = 'INT']"/>
               <xsl:with-param name="recommendations" select="true()"/>
            </xsl:call-template>
         </fo:block>
      </xsl:if>
      <xsl:call-template name="documentFooter"/>
   </xsl:template>

   <!-- Eine Sektion mit Impfungen zeigt statt des Narrativs die verabreichten Impfungen -->
   <xsl:template match="hl7:section[hl7:entry/hl7:substanceAdministration]" mode="sectionContent">
      <xsl:call-template name="vaccinationTable">
         <xsl:with-param name="entries" select="hl7:entry/hl7:substanceAdministration[@moodCode = 'EVN']"/>
      </xsl:call-template>
   </xsl:template>

   <xsl:template name="vaccinationTable">
      <xsl:param name="entries"/>
      <xsl:param name="recommendations" select="false()"/>
      <xsl:variable name="details" select="$vaccinationFullDetails = '1' and not($recommendations)"/>
      <xsl:if test="$entries">
         <fo:table table-layout="fixed" width="100%" space-after="6pt" border="0.5pt solid #808080">
            <fo:table-header font-weight="bold" background-color="#F0F0F0">
               <fo:table-row>
                  <xsl:choose>
                     <xsl:when test="$recommendations">
                        <xsl:call-template name="cell"><xsl:with-param name="text">Impfstoff</xsl:with-param></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text">Geplant am</xsl:with-param></xsl:call-template>
                     </xsl:when>
                     <xsl:otherwise>
                        <xsl:call-template name="cell"><xsl:with-param name="text">Datum</xsl:with-param></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text">Impfstoff</xsl:with-param></xsl:call-template>
                     </xsl:otherwise>
                  </xsl:choose>
                  <xsl:if test="$details">
                     <xsl:call-template name="cell"><xsl:with-param name="text">Charge</xsl:with-param></xsl:call-template>
                     <xsl:call-template name="cell"><xsl:with-param name="text">Impfarzt</xsl:with-param></xsl:call-template>
                  </xsl:if>
               </fo:table-row>
            </fo:table-header>
            <fo:table-body>
               <xsl:for-each select="$entries">
                  <xsl:variable name="material" select="hl7:consumable/hl7:manufacturedProduct/hl7:manufacturedMaterial"/>
                  <xsl:variable name="vaccine">
                     <xsl:choose>
                        <xsl:when test="normalize-space($material/hl7:name) != ''"><xsl:value-of select="normalize-space($material/hl7:name)"/></xsl:when>
                        <xsl:otherwise><xsl:value-of select="$material/hl7:code/@displayName"/></xsl:otherwise>
                     </xsl:choose>
                  </xsl:variable>
                  <xsl:variable name="date">
                     <xsl:call-template name="formatDate">
                        <xsl:with-param name="date" select="(hl7:effectiveTime/@value | hl7:effectiveTime/hl7:low/@value)[1]"/>
                     </xsl:call-template>
                  </xsl:variable>
                  <fo:table-row>
                     <xsl:choose>
                        <xsl:when test="$recommendations">
                           <xsl:call-template name="cell"><xsl:with-param name="text" select="$vaccine"/></xsl:call-template>
                           <xsl:call-template name="cell"><xsl:with-param name="text" select="$date"/></xsl:call-template>
                        </xsl:when>
                        <xsl:otherwise>
                           <xsl:call-template name="cell"><xsl:with-param name="text" select="$date"/></xsl:call-template>
                           <xsl:call-template name="cell"><xsl:with-param name="text" select="$vaccine"/></xsl:call-template>
                        </xsl:otherwise>
                     </xsl:choose>
                     <xsl:if test="$details">
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="$material/hl7:lotNumberText"/></xsl:call-template>
                        <xsl:call-template name="cell">
                           <xsl:with-param name="text"><xsl:apply-templates select="hl7:performer/hl7:assignedEntity/hl7:assignedPerson/hl7:name[1]"/></xsl:with-param>
                        </xsl:call-template>
                     </xsl:if>
                  </fo:table-row>
               </xsl:for-each>
            </fo:table-body>
         </fo:table>
      </xsl:if>
   </xsl:template>

   <xsl:template name="cell">
      <xsl:param name="text"/>
      <fo:table-cell padding="2pt" border="0.5pt solid #808080"><fo:block><xsl:value-of select="$text"/></fo:block></fo:table-cell>
   </xsl:template>

</xsl:stylesheet>
