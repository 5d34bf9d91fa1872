# Word2PDF.ps1 <Word file> <PDF file>
# Converts a Word document to PDF through COM and prints the PDF path on success.
param([string]$InFile, [string]$OutFile)
$ErrorActionPreference = "Stop"

$word = New-Object -ComObject Word.Application
try {
    $word.Visible = $false
    $word.DisplayAlerts = 0
    # Open(FileName, ConfirmConversions = false, ReadOnly = true)
    $doc = $word.Documents.Open($InFile, $false, $true)
    try {
        # ExportAsFixedFormat(OutputFileName, wdExportFormatPDF = 17)
        $doc.ExportAsFixedFormat($OutFile, 17)
    } finally {
        # wdDoNotSaveChanges = 0
        $doc.Close([ref]0)
    }
    Write-Output $OutFile
} finally {
    $word.Quit()
    [void][System.Runtime.InteropServices.Marshal]::ReleaseComObject($word)
}
