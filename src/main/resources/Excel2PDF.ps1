# Excel2PDF.ps1 <Excel file> <PDF file>
# Converts an Excel workbook to PDF through COM and prints the PDF path on success.
param([string]$InFile, [string]$OutFile)
$ErrorActionPreference = "Stop"

$excel = New-Object -ComObject Excel.Application
try {
    $excel.Visible = $false
    $excel.DisplayAlerts = $false
    # Open(FileName, UpdateLinks = 0, ReadOnly = true)
    $book = $excel.Workbooks.Open($InFile, 0, $true)
    try {
        # xlTypePDF = 0
        $book.ExportAsFixedFormat(0, $OutFile)
    } finally {
        $book.Close($false)
    }
    Write-Output $OutFile
} finally {
    $excel.Quit()
    [void][System.Runtime.InteropServices.Marshal]::ReleaseComObject($excel)
}
