// The functions the layout forms call: inputs registered by kind, check boxes, load events.
var layoutInputs = {};

function registerInput(name, kind)
{
	layoutInputs[name] = kind;
}

// a check box stands for the hidden input name (Y or N); with refresh the form is re-rendered
function adjustCBState(cb, name, refresh)
{
	document.getElementById(name).value = cb.checked ? "Y" : "N";
	if (refresh && cb.form)
	{
		cb.form.cOp.value = "Refresh";
		cb.form.submit();
	}
}

// runs fn when the page has loaded, lower order first
var loadEvents = [];

function addLoadEvent(fn, order)
{
	loadEvents.push({ fn: fn, order: order || 0 });
	if (loadEvents.length == 1)
		window.addEventListener("load", function()
		{
			loadEvents.sort(function(a, b) { return a.order - b.order; });
			for (var i = 0; i < loadEvents.length; i++)
				loadEvents[i].fn();
		});
}
