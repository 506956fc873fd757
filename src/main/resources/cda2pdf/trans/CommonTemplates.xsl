<?xml version="1.0" encoding="UTF-8"?>
<!--
  Gemeinsame Teile der Stylesheets: Seitenlayout, Kopf- und Fußzeile, Patient, Narrativ,
  Abschluss, Signaturfeld, Dokumentinformation, Brief- und Platzhalterseiten.
  Die einbindende Datei definiert das benannte Template "documentContent".
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
   xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:fox="http://xmlgraphics.apache.org/fop/extensions"
   xmlns:hl7="urn:hl7-org:v3" exclude-result-prefixes="hl7">

   <xsl:param name="showRevisionMarks" select="'0'"/>
   <xsl:param name="isStrictModeDisabled" select="'0'"/>
   <xsl:param name="repeatTableHeaderOnPageBreak" select="'0'"/>
   <xsl:param name="fontScaleFactor" select="'100'"/>
   <xsl:param name="addAddressForLetterService" select="'0'"/>
   <xsl:param name="hideFooterLogo" select="'0'"/>
   <xsl:param name="unstructuredBodyLast" select="'0'"/>
   <xsl:param name="fullDocument" select="'0'"/>
   <xsl:param name="sectionTitleWhiteBackgroundColor" select="'0'"/>
   <xsl:param name="verticalNotes" select="''"/>
   <xsl:param name="conclusion" select="''"/>
   <xsl:param name="showSignatureBox" select="'0'"/>
   <xsl:param name="signatureBoxHeightInCM" select="'5'"/>
   <xsl:param name="signatureBoxWidthInCM" select="'18'"/>
   <xsl:param name="showMarkerInSignatureBox" select="'0'"/>
   <xsl:param name="signatureMarker" select="''"/>
   <xsl:param name="hideDocumentInformation" select="'0'"/>
   <xsl:param name="hideAllergyAndRiskSummary" select="'0'"/>
   <xsl:param name="numberOfAttachmentPages" select="'0'"/>
   <xsl:param name="documentState" select="''"/>
   <xsl:param name="documentHeaderTitle" select="''"/>
   <xsl:param name="documentHeaderDocumentState" select="''"/>
   <xsl:param name="documentFooterTitle" select="''"/>
   <xsl:param name="documentFooterColumnWidth1" select="'85%'"/>
   <xsl:param name="documentFooterColumnWidth2" select="'15%'"/>
   <xsl:param name="documentFooterLogo" select="''"/>

   <xsl:variable name="doc" select="/hl7:ClinicalDocument"/>
   <xsl:variable name="baseFontSize" select="concat(10 * number($fontScaleFactor) div 100, 'pt')"/>
   <!-- Platzhalterseiten der Anhänge vorne: unstrukturiertes Dokument, dessen PDF zuerst kommt -->
   <xsl:variable name="attachmentPagesFirst" select="boolean($doc/hl7:component/hl7:nonXMLBody) and $unstructuredBodyLast != '1'"/>

   <xsl:template match="/">
      <fo:root xml:lang="de" language="de" font-family="LiberationSans">
         <fo:layout-master-set>
            <!-- Ränder wie die Rahmen der Anhangseiten in HeaderFooterGenerator -->
            <fo:simple-page-master master-name="page" page-width="210mm" page-height="297mm">
               <fo:region-body margin-top="45pt" margin-bottom="65pt" margin-left="60pt" margin-right="40pt"/>
               <fo:region-before extent="45pt" precedence="true"/>
               <fo:region-after extent="65pt" precedence="true"/>
               <fo:region-start extent="40pt" reference-orientation="90"/>
            </fo:simple-page-master>
         </fo:layout-master-set>
         <xsl:if test="$addAddressForLetterService = '1'">
            <xsl:call-template name="letterPage"/>
         </xsl:if>
         <xsl:if test="$attachmentPagesFirst">
            <xsl:call-template name="placeholderPages">
               <xsl:with-param name="count" select="number($numberOfAttachmentPages)"/>
            </xsl:call-template>
         </xsl:if>
         <fo:page-sequence master-reference="page">
            <xsl:call-template name="staticContent"/>
            <fo:flow flow-name="xsl-region-body" font-size="{$baseFontSize}">
               <xsl:call-template name="documentContent"/>
               <xsl:if test="$attachmentPagesFirst or $numberOfAttachmentPages = '0'">
                  <fo:block id="cda2pdf-end"/>
               </xsl:if>
            </fo:flow>
         </fo:page-sequence>
         <xsl:if test="not($attachmentPagesFirst)">
            <xsl:call-template name="placeholderPages">
               <xsl:with-param name="count" select="number($numberOfAttachmentPages)"/>
               <xsl:with-param name="end" select="true()"/>
            </xsl:call-template>
         </xsl:if>
      </fo:root>
   </xsl:template>

   <!-- Kopf- und Fußzeile jeder Seite, gleich den Rahmen der Anhangseiten -->
   <xsl:template name="staticContent">
      <fo:static-content flow-name="xsl-region-before" font-size="8pt">
         <fo:block margin-left="60pt" margin-right="40pt" padding-top="20pt" border-bottom="0.5pt solid #808080" text-align-last="justify">
            <xsl:value-of select="$documentHeaderTitle"/>
            <fo:leader leader-pattern="space"/>
            <fo:inline font-weight="bold"><xsl:value-of select="$documentHeaderDocumentState"/></fo:inline>
         </fo:block>
      </fo:static-content>
      <fo:static-content flow-name="xsl-region-after" font-size="8pt">
         <fo:block margin-left="60pt" margin-right="40pt" padding-top="10pt">
            <fo:table table-layout="fixed" width="100%" border-top="0.5pt solid #808080">
               <fo:table-column column-width="{$documentFooterColumnWidth1}"/>
               <fo:table-column column-width="{$documentFooterColumnWidth2}"/>
               <fo:table-body start-indent="0pt" end-indent="0pt">
                  <fo:table-row>
                     <fo:table-cell padding-top="4pt">
                        <fo:block><xsl:value-of select="$documentFooterTitle"/></fo:block>
                        <fo:block>Seite <fo:page-number/> von <fo:page-number-citation ref-id="cda2pdf-end"/></fo:block>
                     </fo:table-cell>
                     <fo:table-cell padding-top="4pt">
                        <fo:block text-align="end">
                           <xsl:if test="$hideFooterLogo != '1'">
                              <fo:external-graphic src="url('data:image/png;base64,{$documentFooterLogo}')" content-height="20pt" fox:alt-text="Logo"/>
                           </xsl:if>
                        </fo:block>
                     </fo:table-cell>
                  </fo:table-row>
               </fo:table-body>
            </fo:table>
         </fo:block>
      </fo:static-content>
      <xsl:if test="$verticalNotes != ''">
         <fo:static-content flow-name="xsl-region-start" font-size="7pt">
            <fo:block text-align="center" padding-top="15pt"><xsl:value-of select="$verticalNotes"/></fo:block>
         </fo:static-content>
      </xsl:if>
   </xsl:template>

   <!-- Leere Seiten, an deren Stelle der Konverter die Anhangseiten setzt -->
   <xsl:template name="placeholderPages">
      <xsl:param name="count"/>
      <xsl:param name="end" select="false()"/>
      <xsl:if test="$count &gt; 0">
         <fo:page-sequence master-reference="page">
            <xsl:call-template name="staticContent"/>
            <fo:flow flow-name="xsl-region-body">
               <fo:block>
                  <xsl:if test="$end and $count = 1">
                     <xsl:attribute name="id">cda2pdf-end</xsl:attribute>
                  </xsl:if>
               </fo:block>
            </fo:flow>
         </fo:page-sequence>
         <xsl:call-template name="placeholderPages">
            <xsl:with-param name="count" select="$count - 1"/>
            <xsl:with-param name="end" select="$end"/>
         </xsl:call-template>
      </xsl:if>
   </xsl:template>

   <!-- Adressseite für das Fenster eines Kuverts -->
   <xsl:template name="letterPage">
      <fo:page-sequence master-reference="page">
         <xsl:call-template name="staticContent"/>
         <fo:flow flow-name="xsl-region-body" font-size="{$baseFontSize}">
            <fo:block-container absolute-position="fixed" left="25mm" top="50mm" width="85mm" height="40mm">
               <xsl:variable name="patientRole" select="$doc/hl7:recordTarget/hl7:patientRole"/>
               <fo:block><xsl:apply-templates select="$patientRole/hl7:patient/hl7:name[1]"/></fo:block>
               <xsl:for-each select="$patientRole/hl7:addr[1]">
                  <xsl:for-each select="hl7:streetAddressLine | hl7:streetName">
                     <fo:block><xsl:value-of select="."/><xsl:if test="self::hl7:streetName"><xsl:value-of select="concat(' ', ../hl7:houseNumber)"/></xsl:if></fo:block>
                  </xsl:for-each>
                  <fo:block><xsl:value-of select="concat(hl7:postalCode, ' ', hl7:city)"/></fo:block>
                  <fo:block><xsl:value-of select="hl7:country"/></fo:block>
               </xsl:for-each>
            </fo:block-container>
            <fo:block/>
         </fo:flow>
      </fo:page-sequence>
   </xsl:template>

   <!-- Titel, Status, Datum, Patient, Verfasser und Verwahrer -->
   <xsl:template name="documentHeader">
      <fo:block font-size="1.6em" font-weight="bold" space-after="4pt" role="H1"><xsl:value-of select="$doc/hl7:title"/></fo:block>
      <xsl:if test="$documentState != ''">
         <fo:block font-size="2.4em" font-weight="bold" color="#C00000" space-after="6pt"><xsl:value-of select="$documentState"/></fo:block>
      </xsl:if>
      <fo:table table-layout="fixed" width="100%" space-after="10pt">
         <fo:table-column column-width="30%"/>
         <fo:table-column column-width="70%"/>
         <fo:table-body>
            <xsl:call-template name="row">
               <xsl:with-param name="label">Datum</xsl:with-param>
               <xsl:with-param name="value"><xsl:call-template name="formatDate"><xsl:with-param name="date" select="$doc/hl7:effectiveTime/@value"/></xsl:call-template></xsl:with-param>
            </xsl:call-template>
            <xsl:for-each select="$doc/hl7:recordTarget/hl7:patientRole">
               <xsl:call-template name="row">
                  <xsl:with-param name="label">Patient</xsl:with-param>
                  <xsl:with-param name="value"><xsl:apply-templates select="hl7:patient/hl7:name[1]"/></xsl:with-param>
               </xsl:call-template>
               <xsl:call-template name="row">
                  <xsl:with-param name="label">Geburtsdatum</xsl:with-param>
                  <xsl:with-param name="value"><xsl:call-template name="formatDate"><xsl:with-param name="date" select="hl7:patient/hl7:birthTime/@value"/></xsl:call-template></xsl:with-param>
               </xsl:call-template>
               <xsl:call-template name="row">
                  <xsl:with-param name="label">Geschlecht</xsl:with-param>
                  <xsl:with-param name="value">
                     <xsl:for-each select="hl7:patient/hl7:administrativeGenderCode">
                        <xsl:choose>
                           <xsl:when test="@code = 'F'">weiblich</xsl:when>
                           <xsl:when test="@code = 'M'">männlich</xsl:when>
                           <xsl:otherwise><xsl:value-of select="@displayName"/></xsl:otherwise>
                        </xsl:choose>
                     </xsl:for-each>
                  </xsl:with-param>
               </xsl:call-template>
               <xsl:for-each select="hl7:id[@extension]">
                  <xsl:call-template name="row">
                     <xsl:with-param name="label"><xsl:choose><xsl:when test="@root = '1.2.40.0.10.1.4.3.1'">SVNr</xsl:when><xsl:otherwise>ID</xsl:otherwise></xsl:choose></xsl:with-param>
                     <xsl:with-param name="value" select="string(@extension)"/>
                  </xsl:call-template>
               </xsl:for-each>
            </xsl:for-each>
            <xsl:for-each select="$doc/hl7:author">
               <xsl:call-template name="row">
                  <xsl:with-param name="label">Verfasser</xsl:with-param>
                  <xsl:with-param name="value"><xsl:call-template name="participantName"/></xsl:with-param>
               </xsl:call-template>
            </xsl:for-each>
            <xsl:for-each select="$doc/hl7:custodian">
               <xsl:call-template name="row">
                  <xsl:with-param name="label">Verwahrer</xsl:with-param>
                  <xsl:with-param name="value"><xsl:call-template name="participantName"/></xsl:with-param>
               </xsl:call-template>
            </xsl:for-each>
         </fo:table-body>
      </fo:table>
   </xsl:template>

   <!-- Abschluss, Signaturfeld und Dokumentinformation nach den Sektionen -->
   <xsl:template name="documentFooter">
      <xsl:if test="$conclusion != ''">
         <fo:block space-before="10pt" keep-together.within-page="always"><xsl:value-of select="$conclusion"/></fo:block>
      </xsl:if>
      <xsl:if test="$showSignatureBox = '1'">
         <fo:block-container space-before="10pt" width="{$signatureBoxWidthInCM}cm" height="{$signatureBoxHeightInCM}cm" border="0.5pt solid black">
            <fo:block line-height="0">
               <xsl:if test="$showMarkerInSignatureBox = '1' and $signatureMarker != ''">
                  <fo:external-graphic src="url('data:image/png;base64,{$signatureMarker}')" content-width="{$signatureBoxWidthInCM}cm"
                     content-height="{$signatureBoxHeightInCM}cm" scaling="non-uniform" fox:alt-text="Signaturmarke"/>
               </xsl:if>
            </fo:block>
         </fo:block-container>
      </xsl:if>
      <xsl:if test="$hideDocumentInformation != '1'">
         <fo:block space-before="14pt" font-weight="bold" keep-with-next.within-page="always">Dokumentinformation</fo:block>
         <fo:table table-layout="fixed" width="100%" font-size="0.9em">
            <fo:table-column column-width="30%"/>
            <fo:table-column column-width="70%"/>
            <fo:table-body>
               <xsl:call-template name="row">
                  <xsl:with-param name="label">Dokument-ID</xsl:with-param>
                  <xsl:with-param name="value" select="concat($doc/hl7:id/@extension, ' (', $doc/hl7:id/@root, ')')"/>
               </xsl:call-template>
               <xsl:call-template name="row">
                  <xsl:with-param name="label">Set-ID, Version</xsl:with-param>
                  <xsl:with-param name="value" select="concat($doc/hl7:setId/@extension, ' (', $doc/hl7:setId/@root, '), Version ', $doc/hl7:versionNumber/@value)"/>
               </xsl:call-template>
               <xsl:call-template name="row">
                  <xsl:with-param name="label">Erstellungsdatum</xsl:with-param>
                  <xsl:with-param name="value"><xsl:call-template name="formatDate"><xsl:with-param name="date" select="$doc/hl7:effectiveTime/@value"/></xsl:call-template></xsl:with-param>
               </xsl:call-template>
               <xsl:for-each select="$doc/hl7:custodian">
                  <xsl:call-template name="row">
                     <xsl:with-param name="label">Verwahrer</xsl:with-param>
                     <xsl:with-param name="value"><xsl:call-template name="participantName"/></xsl:with-param>
                  </xsl:call-template>
               </xsl:for-each>
               <xsl:if test="$fullDocument = '1'">
                  <xsl:for-each select="$doc/hl7:legalAuthenticator | $doc/hl7:authenticator | $doc/hl7:participant | $doc/hl7:informationRecipient">
                     <xsl:call-template name="row">
                        <xsl:with-param name="label">
                           <xsl:choose>
                              <xsl:when test="self::hl7:legalAuthenticator">Rechtlicher Unterzeichner</xsl:when>
                              <xsl:when test="self::hl7:authenticator">Unterzeichner</xsl:when>
                              <xsl:when test="self::hl7:participant">Beteiligter</xsl:when>
                              <xsl:otherwise>Empfänger</xsl:otherwise>
                           </xsl:choose>
                        </xsl:with-param>
                        <xsl:with-param name="value"><xsl:call-template name="participantName"/></xsl:with-param>
                     </xsl:call-template>
                  </xsl:for-each>
               </xsl:if>
            </fo:table-body>
         </fo:table>
      </xsl:if>
   </xsl:template>

   <!-- Name der Person und Organisation eines Beteiligten -->
   <xsl:template name="participantName">
      <xsl:variable name="person" select="(.//hl7:assignedPerson/hl7:name | .//hl7:associatedPerson/hl7:name | .//hl7:informationRecipient/hl7:name)[1]"/>
      <xsl:variable name="organization" select="(.//*[contains(local-name(), 'Organization')]/hl7:name)[1]"/>
      <xsl:apply-templates select="$person"/>
      <xsl:if test="$person and $organization">, </xsl:if>
      <xsl:value-of select="$organization"/>
   </xsl:template>

   <xsl:template name="row">
      <xsl:param name="label"/>
      <xsl:param name="value"/>
      <fo:table-row>
         <fo:table-cell padding="1pt"><fo:block font-weight="bold"><xsl:value-of select="$label"/></fo:block></fo:table-cell>
         <fo:table-cell padding="1pt"><fo:block><xsl:copy-of select="$value"/></fo:block></fo:table-cell>
      </fo:table-row>
   </xsl:template>

   <xsl:template match="hl7:name">
      <xsl:choose>
         <xsl:when test="*">
            <xsl:for-each select="hl7:prefix | hl7:given | hl7:family | hl7:suffix">
               <xsl:if test="position() &gt; 1"><xsl:text> </xsl:text></xsl:if>
               <xsl:value-of select="normalize-space(.)"/>
            </xsl:for-each>
         </xsl:when>
         <xsl:otherwise><xsl:value-of select="normalize-space(.)"/></xsl:otherwise>
      </xsl:choose>
   </xsl:template>

   <!-- yyyyMMdd... als dd.MM.yyyy -->
   <xsl:template name="formatDate">
      <xsl:param name="date"/>
      <xsl:choose>
         <xsl:when test="string-length($date) &gt;= 8"><xsl:value-of select="concat(substring($date, 7, 2), '.', substring($date, 5, 2), '.', substring($date, 1, 4))"/></xsl:when>
         <xsl:when test="string-length($date) = 6"><xsl:value-of select="concat(substring($date, 5, 2), '.', substring($date, 1, 4))"/></xsl:when>
         <xsl:otherwise><xsl:value-of select="$date"/></xsl:otherwise>
      </xsl:choose>
   </xsl:template>

   <!-- Körper des Dokuments -->
   <xsl:template match="hl7:structuredBody">
      <xsl:apply-templates select="hl7:component/hl7:section"/>
   </xsl:template>

   <xsl:template match="hl7:nonXMLBody">
      <fo:block space-before="10pt">Der Inhalt dieses Dokuments folgt als PDF.</fo:block>
   </xsl:template>

   <xsl:template match="hl7:section">
      <xsl:if test="not($hideAllergyAndRiskSummary = '1' and hl7:code/@code = '48765-2')">
         <fo:block space-before="8pt">
            <xsl:if test="ancestor::hl7:section"><xsl:attribute name="margin-left">10pt</xsl:attribute></xsl:if>
            <xsl:if test="hl7:title">
               <xsl:call-template name="sectionTitle"><xsl:with-param name="title" select="hl7:title"/></xsl:call-template>
            </xsl:if>
            <xsl:apply-templates select="." mode="sectionContent"/>
            <xsl:apply-templates select="hl7:component/hl7:section"/>
         </fo:block>
      </xsl:if>
   </xsl:template>

   <xsl:template name="sectionTitle">
      <xsl:param name="title"/>
      <fo:block font-size="1.2em" font-weight="bold" padding="2pt" space-after="3pt" keep-with-next.within-page="always" role="H2">
         <xsl:if test="$sectionTitleWhiteBackgroundColor != '1'"><xsl:attribute name="background-color">#E6E6E6</xsl:attribute></xsl:if>
         <xsl:value-of select="$title"/>
      </fo:block>
   </xsl:template>

   <!-- Inhalt einer Sektion: ihr Narrativ -->
   <xsl:template match="hl7:section" mode="sectionContent">
      <xsl:apply-templates select="hl7:text"/>
   </xsl:template>

   <xsl:template match="hl7:text">
      <fo:block><xsl:apply-templates mode="narrative"/></fo:block>
   </xsl:template>

   <!-- Narrativ -->
   <xsl:template match="hl7:paragraph" mode="narrative">
      <fo:block space-after="4pt"><xsl:apply-templates mode="narrative"/></fo:block>
   </xsl:template>

   <xsl:template match="hl7:content" mode="narrative">
      <fo:inline><xsl:apply-templates mode="narrative"/></fo:inline>
   </xsl:template>

   <xsl:template match="hl7:content[@revised = 'insert']" mode="narrative">
      <fo:inline>
         <xsl:if test="$showRevisionMarks = '1'"><xsl:attribute name="text-decoration">underline</xsl:attribute></xsl:if>
         <xsl:apply-templates mode="narrative"/>
      </fo:inline>
   </xsl:template>

   <xsl:template match="hl7:content[@revised = 'delete']" mode="narrative">
      <xsl:if test="$showRevisionMarks = '1'">
         <fo:inline text-decoration="line-through"><xsl:apply-templates mode="narrative"/></fo:inline>
      </xsl:if>
   </xsl:template>

   <xsl:template match="hl7:br" mode="narrative">
      <fo:block/>
   </xsl:template>

   <xsl:template match="hl7:sub" mode="narrative">
      <fo:inline baseline-shift="sub" font-size="0.7em"><xsl:apply-templates mode="narrative"/></fo:inline>
   </xsl:template>

   <xsl:template match="hl7:sup" mode="narrative">
      <fo:inline baseline-shift="super" font-size="0.7em"><xsl:apply-templates mode="narrative"/></fo:inline>
   </xsl:template>

   <xsl:template match="hl7:linkHtml" mode="narrative">
      <fo:basic-link external-destination="url('{@href}')" color="#0000C0" text-decoration="underline"><xsl:apply-templates mode="narrative"/></fo:basic-link>
   </xsl:template>

   <xsl:template match="hl7:list" mode="narrative">
      <fo:list-block provisional-distance-between-starts="14pt" space-after="4pt">
         <xsl:for-each select="hl7:item">
            <fo:list-item>
               <fo:list-item-label end-indent="label-end()">
                  <fo:block>
                     <xsl:choose>
                        <xsl:when test="../@listType = 'ordered'"><xsl:value-of select="position()"/>.</xsl:when>
                        <xsl:otherwise>•</xsl:otherwise>
                     </xsl:choose>
                  </fo:block>
               </fo:list-item-label>
               <fo:list-item-body start-indent="body-start()">
                  <fo:block><xsl:apply-templates mode="narrative"/></fo:block>
               </fo:list-item-body>
            </fo:list-item>
         </xsl:for-each>
      </fo:list-block>
   </xsl:template>

   <xsl:template match="hl7:table" mode="narrative">
      <xsl:apply-templates select="hl7:caption" mode="narrative"/>
      <fo:table table-layout="fixed" width="100%" space-after="6pt" border="0.5pt solid #808080">
         <xsl:attribute name="table-omit-header-at-break">
            <xsl:choose><xsl:when test="$repeatTableHeaderOnPageBreak = '1'">false</xsl:when><xsl:otherwise>true</xsl:otherwise></xsl:choose>
         </xsl:attribute>
         <xsl:apply-templates select="hl7:thead" mode="narrative"/>
         <fo:table-body>
            <xsl:apply-templates select="hl7:tbody/hl7:tr | hl7:tr | hl7:tfoot/hl7:tr" mode="narrative"/>
         </fo:table-body>
      </fo:table>
   </xsl:template>

   <xsl:template match="hl7:caption" mode="narrative">
      <fo:block font-weight="bold" space-after="2pt" keep-with-next.within-page="always"><xsl:apply-templates mode="narrative"/></fo:block>
   </xsl:template>

   <xsl:template match="hl7:thead" mode="narrative">
      <fo:table-header background-color="#F0F0F0"><xsl:apply-templates select="hl7:tr" mode="narrative"/></fo:table-header>
   </xsl:template>

   <xsl:template match="hl7:tr" mode="narrative">
      <fo:table-row><xsl:apply-templates select="hl7:th | hl7:td" mode="narrative"/></fo:table-row>
   </xsl:template>

   <xsl:template match="hl7:th | hl7:td" mode="narrative">
      <fo:table-cell padding="2pt" border="0.5pt solid #808080">
         <xsl:if test="self::hl7:th"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if>
         <xsl:if test="@colspan"><xsl:attribute name="number-columns-spanned"><xsl:value-of select="@colspan"/></xsl:attribute></xsl:if>
         <xsl:if test="@rowspan"><xsl:attribute name="number-rows-spanned"><xsl:value-of select="@rowspan"/></xsl:attribute></xsl:if>
         <fo:block><xsl:apply-templates mode="narrative"/></fo:block>
      </fo:table-cell>
   </xsl:template>

   <xsl:template match="hl7:col | hl7:colgroup" mode="narrative"/>

   <!-- Eingebettetes Bild eines observationMedia -->
   <xsl:template match="hl7:renderMultiMedia" mode="narrative">
      <xsl:variable name="ref" select="@referencedObject"/>
      <xsl:for-each select="//hl7:observationMedia[@ID = $ref]/hl7:value[starts-with(@mediaType, 'image/')]">
         <fo:block>
            <fo:external-graphic src="url('data:{@mediaType};base64,{translate(., ' &#9;&#10;&#13;', '')}')" width="100%"
               content-width="scale-down-to-fit" fox:alt-text="Bild"/>
         </fo:block>
      </xsl:for-each>
   </xsl:template>

   <!-- Unbekannte Formatierung: im strikten Modus ein Fehler, sonst nur ihr Text -->
   <xsl:template match="*" mode="narrative">
      <xsl:if test="$isStrictModeDisabled != '1'">
         <xsl:message>document contains invalid format structure</xsl:message>
      </xsl:if>
      <xsl:apply-templates mode="narrative"/>
   </xsl:template>

</xsl:stylesheet>
