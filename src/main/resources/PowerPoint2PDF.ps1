# PowerPoint2PDF.ps1 <PowerPoint file> <PDF file>
# Converts a PowerPoint presentation to PDF through COM and prints the PDF path on success.
param([string]$InFile, [string]$OutFile)
$ErrorActionPreference = "Stop"

$powerpoint = New-Object -ComObject PowerPoint.Application
try {
    # Open(FileName, ReadOnly = msoTrue, Untitled = msoFalse, WithWindow = msoFalse)
    $presentation = $powerpoint.Presentations.Open($InFile, -1, 0, 0)
    try {
        # ppSaveAsPDF = 32
        $presentation.SaveAs($OutFile, 32)
    } finally {
        $presentation.Close()
    }
    Write-Output $OutFile
} finally {
    $powerpoint.Quit()
    [void][System.Runtime.InteropServices.Marshal]::ReleaseComObject($powerpoint)
}
