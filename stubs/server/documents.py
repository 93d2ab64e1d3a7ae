"""Report files the stand-in backend makes: a plain PDF of text lines and an Excel 2003 XML sheet."""
from xml.sax.saxutils import escape

LINES_PER_PAGE = 52


def _pdf_text(text):
    text = text.encode("latin-1", "replace").decode("latin-1")
    return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")


def make_pdf(title, lines, password_protected=False):
    """A PDF with the title and the lines in Helvetica, as many pages as they need. A password
    protected one carries the standard security handler's /Encrypt entry (its text stays plain)."""
    lines = [title, ""] + [str(line) for line in lines]
    pages = [lines[i:i + LINES_PER_PAGE] for i in range(0, len(lines), LINES_PER_PAGE)] or [[]]
    objects = []  # object n is objects[n - 1]
    objects.append(b"<< /Type /Catalog /Pages 2 0 R >>")
    objects.append(None)  # the page tree, written once the pages are known
    objects.append(b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    page_ids = []
    for page in pages:
        stream = "BT /F1 10 Tf 14 TL 50 800 Td\n" + "".join(
            "(%s) '\n" % _pdf_text(line) for line in page) + "ET"
        stream = stream.encode("latin-1")
        objects.append(b"<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream))
        content_id = len(objects)
        objects.append(b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                       b"/Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % content_id)
        page_ids.append(len(objects))
    kids = b" ".join(b"%d 0 R" % i for i in page_ids)
    objects[1] = b"<< /Type /Pages /Kids [%s] /Count %d >>" % (kids, len(page_ids))
    out = bytearray(b"%PDF-1.4\n")
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n%s\nendobj\n" % (number, body)
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % offset for offset in offsets)
    encrypt = (b" /Encrypt << /Filter /Standard /V 1 /R 2 /O <%s> /U <%s> /P -44 >>" % (b"00" * 32, b"00" * 32)
               if password_protected else b"")
    out += b"trailer\n<< /Size %d /Root 1 0 R%s >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, encrypt, xref)
    return bytes(out)


def make_xls(title, rows):
    """An Excel 2003 XML workbook (application/vnd.ms-excel) with one sheet of string cells."""
    body = "".join(
        "<Row>%s</Row>" % "".join('<Cell><Data ss:Type="String">%s</Data></Cell>' % escape(str(cell))
                                  for cell in row)
        for row in rows)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<Workbook xmlns="urn:schemas-microsoft-com:office:spreadsheet" '
            'xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">'
            '<Worksheet ss:Name="%s"><Table>%s</Table></Worksheet></Workbook>\n'
            % (escape(title[:31] or "Sheet1"), body)).encode("utf-8")


def is_password_protected(data):
    """Whether a PDF's trailer names a security handler (/Encrypt)."""
    trailer = data[data.rfind(b"trailer"):] if b"trailer" in data else data[-2048:]
    return b"/Encrypt" in trailer
