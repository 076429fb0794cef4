<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/Executions">
    <html>
      <body>
        <table border="1">
          <tr><th>Suite</th><th>Benchmark</th><th>Parameters</th><th>Run</th><th>Test</th></tr>
          <xsl:for-each select="Execution">
            <tr>
              <td><xsl:value-of select="@suite"/></td>
              <td><xsl:value-of select="@benchmark"/></td>
              <td><xsl:value-of select="@parameters"/></td>
              <td><xsl:value-of select="Run"/></td>
              <td><xsl:value-of select="Test"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
