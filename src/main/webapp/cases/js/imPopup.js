// The popup of the pages: one absolutely placed box, made on first use.
function openIMpopup(html, x, y)
{
	var p = document.getElementById("imPopup");
	if (!p)
	{
		p = document.createElement("div");
		p.id = "imPopup";
		document.body.appendChild(p);
	}
	p.innerHTML = html;
	p.style.left = (x || 100) + "px";
	p.style.top = (y || 100) + "px";
	p.style.display = "block";
}

function closeIMpopup()
{
	var p = document.getElementById("imPopup");
	if (p)
		p.style.display = "none";
}
