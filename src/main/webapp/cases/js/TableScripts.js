// The functions the list and admin pages call: art and buttons, links, paging and lists.
var artPath = "/cases/art/";

function imgTag(name, w, h, attrs)
{
	var src = name.indexOf("/") >= 0 || name.indexOf(".") >= 0 ? name : artPath + name + ".gif";
	return "<img src=\"" + src + "\" border=\"0\" width=\"" + (w || 24) + "\" height=\"" + (h || 24) + "\"" + (attrs || "") + ">";
}

function getImage(name, w, h, attrs)
{
	document.write(imgTag(name, w, h, attrs));
}

function getButtonFull(name, w, h, attrs)
{
	document.write(imgTag(name, w, h, attrs));
}

function addButtonFullTo(id, name, w, h, attrs)
{
	document.getElementById(id).innerHTML += imgTag(name, w, h, attrs);
}

function ws(text)
{
	window.status = text;
}

// goes to the url, telling it (cBack) to come back to this page
function redirPage_b(url)
{
	document.location = url + (url.indexOf("?") < 0 ? "?" : "&") + "cBack=" + encodeURIComponent(document.location.pathname + document.location.search);
}

function htmlText(s)
{
	return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
}

// a submit button showing text, sending name=value
function getInputLocalizedButton(text, name, value, tooltip)
{
	document.write("<button type=\"submit\" name=\"" + htmlText(name) + "\" value=\"" + htmlText(value) + "\"" + (tooltip ? " title=\"" + htmlText(tooltip) + "\"" : "") + ">" + htmlText(text) + "</button>");
}

// a button named name showing text (the name when text is empty), drawn as part of the link around it, which acts
function writeDynamicButton(name, text, params, enabled)
{
	var label = htmlText(text || decodeURIComponent(name.replace(/\+/g, " ")));
	document.write("<span class=\"button\" style=\"border:1px solid #808080;padding:1px 6px;background:#E8E8E8;cursor:pointer" + (enabled ? "" : ";color:#404040") + "\"" + params + ">" + label + "</span>");
}

// the page n of the list in the page's context
function goToPage(n)
{
	document.location = tablePage + "?cContext=" + encodeURIComponent(pageContext) + "&cPage=" + n;
}

// opens the list chosen in the lists drop-down; its values are URL-encoded, the default one is empty
function jumpToList(page, sel, listParam, context)
{
	var value = sel.options[sel.selectedIndex].value;
	var url = page;
	if (value != "")
		url += "?" + listParam + value + (context != "" ? "&" + context : "");
	document.location = url;
}
