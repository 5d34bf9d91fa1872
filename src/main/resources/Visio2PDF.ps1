# Visio2PDF.ps1 <Visio file> <PDF file>
# Converts a Visio drawing to PDF through COM and prints the PDF path on success.
param([string]$InFile, [string]$OutFile)
$ErrorActionPreference = "Stop"

$visio = New-Object -ComObject Visio.Application
try {
    $visio.Visible = $false
    # IDOK = 1: answer any alert without showing it
    $visio.AlertResponse = 1
    # visOpenRO = 2, visOpenDontList = 8
    $doc = $visio.Documents.OpenEx($InFile, 10)
    try {
        # ExportAsFixedFormat(visFixedFormatPDF = 1, OutputFileName, visDocExIntentPrint = 1, visPrintAll = 0)
        $doc.ExportAsFixedFormat(1, $OutFile, 1, 0)
    } finally {
        $doc.Close()
    }
    Write-Output $OutFile
} finally {
    $visio.Quit()
    [void][System.Runtime.InteropServices.Marshal]::ReleaseComObject($visio)
}
