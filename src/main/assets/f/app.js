// The page sends its commands to the app with alert(); the app answers by calling the functions below.
var wss = false, serv = false, im = 0;

function $(id) { return document.getElementById(id); }
function send(message) { alert(message); }
function showState(id, on) { $(id).textContent = $(id).dataset[on ? 'on' : 'off']; }

function setVersionName(name) { $('version').textContent = name; }
function prStat(purchased) { $('buy').hidden = purchased; $('full').hidden = !purchased; }
function wssStat(granted) { wss = granted; showState('wss', granted); $('wssHelp').hidden = granted; }
function servStat(on) { serv = on; showState('serv', on); }
function disableServDeps() { $('ks').checked = false; $('sl').checked = false; }
function imStat(mode) { im = mode; document.querySelector('input[name=im][value="' + mode + '"]').checked = true; }
function ksStat(on) { $('ks').checked = on && serv; }
function slStat(on) { $('sl').checked = on && serv; }
function paStat(own) { showState('pa', own); }
function showApps(rows, inverse) {
	$('rows').innerHTML = rows;
	$('inverse').checked = inverse == 1;
	$('appList').hidden = false;
}

// Sends the error for the first condition that the control needs and is not met; true when all are met.
function allowed(needs) {
	if (needs.wss && !wss) send('errgrantwss');
	else if (needs.im && im == 0) send('errenableim');
	else if (needs.serv && !serv) send('errenableserv');
	else return true;
	return false;
}

document.querySelectorAll('input[name=im]').forEach(function (radio) {
	radio.onchange = function () {
		if (allowed({ wss: true })) send('im' + radio.value);
		else imStat(im);
	};
});
['ks', 'sl'].forEach(function (id) {
	$(id).onchange = function () {
		if (allowed({ im: true, serv: true })) send(id + ($(id).checked ? '1' : '0'));
		else $(id).checked = !$(id).checked;
	};
});
$('apps').onclick = function () { if (allowed({ im: true })) send('apps'); };
$('save').onclick = function () {
	// Each column lists its checked apps as ",-<package>".
	var lists = ['', ''];
	$('rows').querySelectorAll('tr').forEach(function (row) {
		var boxes = row.querySelectorAll('input'), pkg = row.querySelector('i').textContent;
		for (var i = 0; i < 2; i++) if (boxes[i].checked) lists[i] += ',-' + pkg;
	});
	send('spapp' + ($('inverse').checked ? '1' : '0') + lists[0] + ';' + lists[1]);
};
['checkwss', 'accint', 'buy'].forEach(function (id) { $(id).onclick = function () { send(id); }; });

document.querySelector('h1').addEventListener('animationend', function () { send('anicompleted'); });
window.addEventListener('load', function () { send('loaded'); });
