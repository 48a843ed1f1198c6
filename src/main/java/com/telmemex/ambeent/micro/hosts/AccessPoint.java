/*
 * Turns one router's stored details into the admin-page URL and the JavaScript that runs on those
 * pages. getScript fills the template's placeholders with literals from jsString and reads the
 * channel at call time, so setOptimalChannel must come first. On each page load the script checks
 * for a captcha, then a channel select, then a password field. It tries one login per browser
 * session, rechecks a still-building page up to four times a second apart, and follows at most
 * three wireless-settings links. After picking the channel option it reports success before
 * clicking save, then looks for a reboot notice.
 */
package com.telmemex.ambeent.micro.hosts;

/**
 * A router whose admin page the app can drive: its brand and model, the admin credentials the
 * user stored (null when none), its gateway address and the port of the app's local callback
 * server. getScript gives the JavaScript that HomeFragment's WebView runs on the admin pages.
 */
public class AccessPoint {

    private static final String CALLBACK_HOST = "127.0.0.1";

    /**
     * One script for every supported router. It runs on each admin page that finishes loading
     * and keeps its progress in sessionStorage (a fresh WebView starts empty). Every outcome is
     * reported with a GET to the app's local server:
     * /captcha (a captcha input), /ask (no stored credentials, or the login form came back after
     * a try), /loggedIn (past the login, once), /optSuccess/N (channel N set and its form
     * submitted), /restart (after the submit the page asks for a reboot), /reoptimize (no channel
     * control found). The placeholders are replaced by JavaScript literals.
     */
    private static final String SCRIPT_TEMPLATE = ""
            + "(function () {\n"
            + "    if (window.__ambeentRunning) { return; }\n"
            + "    window.__ambeentRunning = true;\n"
            + "\n"
            + "    var CALLBACK = {{CALLBACK}};\n"
            + "    var HAS_CREDENTIALS = {{HAS_CREDENTIALS}};\n"
            + "    var USERNAME = {{USERNAME}};\n"
            + "    var PASSWORD = {{PASSWORD}};\n"
            + "    var CHANNEL = {{CHANNEL}};\n"
            + "\n"
            + "    var KEY = 'ambeent.';\n"
            + "    var MAX_ATTEMPTS = 4;\n"
            + "    var MAX_NAVIGATIONS = 3;\n"
            + "    var LOGIN_LABELS = /log ?in|sign ?in|submit|\\bok\\b|enter|continue|giri/i;\n"
            + "    var SAVE_LABELS = /save|apply|submit|\\bok\\b|kaydet|uygula/i;\n"
            + "    var CAPTCHA_NAMES = /captcha|check_?code|verify_?code|validate_?code/i;\n"
            + "    var CHANNEL_NAMES = /channel|chanspec/i;\n"
            + "    var NOT_CHANNEL_NAMES = /width|bandwidth|\\bbw|ext|sideband|mode/i;\n"
            + "    var USER_NAMES = /user|login|name|account|admin/i;\n"
            + "    var WIRELESS_LINKS = /wireless|wlan|wi-?fi|kablosuz/i;\n"
            + "    var UNSAFE_LINKS = /log ?out|reboot|restart|reset|factory|firmware|upgrade/i;\n"
            + "    var RESTART_TEXT = /(reboot|restart)[^.]{0,80}(take effect|apply|required|needed|necessary)"
            + "|(take effect|apply|required|needed|necessary)[^.]{0,80}(reboot|restart)/i;\n"
            + "\n"
            + "    function get(name) {\n"
            + "        try { return sessionStorage.getItem(KEY + name); } catch (e) { return null; }\n"
            + "    }\n"
            + "\n"
            + "    function set(name, value) {\n"
            + "        try { sessionStorage.setItem(KEY + name, String(value)); } catch (e) { }\n"
            + "    }\n"
            + "\n"
            + "    // Calls the app back; done (if any) runs once the app answered, or after 2 s.\n"
            + "    function report(path, done) {\n"
            + "        var finished = false;\n"
            + "        var finish = function () {\n"
            + "            if (!finished) { finished = true; if (done) { done(); } }\n"
            + "        };\n"
            + "        var url = CALLBACK + path;\n"
            + "        if (window.fetch) {\n"
            + "            window.fetch(url, {mode: 'no-cors', cache: 'no-store'}).then(finish, finish);\n"
            + "        } else {\n"
            + "            var image = new Image();\n"
            + "            image.onload = finish;\n"
            + "            image.onerror = finish;\n"
            + "            image.src = url;\n"
            + "        }\n"
            + "        setTimeout(finish, 2000);\n"
            + "    }\n"
            + "\n"
            + "    function reportOnce(path) {\n"
            + "        if (!get('sent' + path)) { set('sent' + path, 1); report(path); }\n"
            + "    }\n"
            + "\n"
            + "    // The page and its same-origin frames.\n"
            + "    function documents() {\n"
            + "        var docs = [document];\n"
            + "        var frames = document.querySelectorAll('frame, iframe');\n"
            + "        for (var i = 0; i < frames.length; i++) {\n"
            + "            try { if (frames[i].contentDocument) { docs.push(frames[i].contentDocument); } } catch (e) { }\n"
            + "        }\n"
            + "        return docs;\n"
            + "    }\n"
            + "\n"
            + "    function isShown(el) {\n"
            + "        if (el.disabled || (el.type || '').toLowerCase() === 'hidden') { return false; }\n"
            + "        for (var node = el; node && node.nodeType === 1; node = node.parentNode) {\n"
            + "            var style = node.ownerDocument.defaultView.getComputedStyle(node);\n"
            + "            if (style.display === 'none' || style.visibility === 'hidden') { return false; }\n"
            + "        }\n"
            + "        return true;\n"
            + "    }\n"
            + "\n"
            + "    // The shown elements matching selector (and test, if given) in every document.\n"
            + "    function findAll(selector, test) {\n"
            + "        var found = [];\n"
            + "        documents().forEach(function (doc) {\n"
            + "            var nodes = doc.querySelectorAll(selector);\n"
            + "            for (var i = 0; i < nodes.length; i++) {\n"
            + "                if (isShown(nodes[i]) && (!test || test(nodes[i]))) { found.push(nodes[i]); }\n"
            + "            }\n"
            + "        });\n"
            + "        return found;\n"
            + "    }\n"
            + "\n"
            + "    function named(el, pattern) {\n"
            + "        return pattern.test((el.name || '') + ' ' + (el.id || '') + ' ' + (el.getAttribute('placeholder') || ''));\n"
            + "    }\n"
            + "\n"
            + "    function setValue(el, value) {\n"
            + "        el.value = value;\n"
            + "        ['input', 'change'].forEach(function (type) {\n"
            + "            var event = el.ownerDocument.createEvent('HTMLEvents');\n"
            + "            event.initEvent(type, true, true);\n"
            + "            el.dispatchEvent(event);\n"
            + "        });\n"
            + "    }\n"
            + "\n"
            + "    // Clicks the button of el's form (or page) whose label matches, else submits the form.\n"
            + "    function submit(el, labels) {\n"
            + "        var scope = el.form || el.ownerDocument;\n"
            + "        var buttons = scope.querySelectorAll('input[type=submit], input[type=button], input[type=image], button, a');\n"
            + "        for (var i = 0; i < buttons.length; i++) {\n"
            + "            var button = buttons[i];\n"
            + "            var label = button.value || button.textContent || button.title || button.id || '';\n"
            + "            if (isShown(button) && labels.test(label)) { button.click(); return true; }\n"
            + "        }\n"
            + "        if (el.form) {\n"
            + "            if (el.form.requestSubmit) { el.form.requestSubmit(); } else { el.form.submit(); }\n"
            + "            return true;\n"
            + "        }\n"
            + "        return false;\n"
            + "    }\n"
            + "\n"
            + "    function findUsername(password) {\n"
            + "        var inputs = (password.form || password.ownerDocument).querySelectorAll('input');\n"
            + "        var candidate = null;\n"
            + "        for (var i = 0; i < inputs.length; i++) {\n"
            + "            var input = inputs[i];\n"
            + "            var type = (input.getAttribute('type') || 'text').toLowerCase();\n"
            + "            if (input === password || !isShown(input) || ['text', 'email', 'tel'].indexOf(type) < 0) { continue; }\n"
            + "            if (named(input, USER_NAMES)) { return input; }\n"
            + "            if (!candidate) { candidate = input; }\n"
            + "        }\n"
            + "        return candidate;\n"
            + "    }\n"
            + "\n"
            + "    function optionOf(select) {\n"
            + "        var pattern = new RegExp('^[^0-9]*' + CHANNEL + '([^0-9]|$)');\n"
            + "        for (var i = 0; i < select.options.length; i++) {\n"
            + "            var option = select.options[i];\n"
            + "            if (pattern.test(option.value) || pattern.test(option.text.trim())) { return option; }\n"
            + "        }\n"
            + "        return null;\n"
            + "    }\n"
            + "\n"
            + "    // The wireless channel control that offers the optimal channel, if any.\n"
            + "    function findChannelSelects() {\n"
            + "        return findAll('select', function (el) {\n"
            + "            return named(el, CHANNEL_NAMES) && !named(el, NOT_CHANNEL_NAMES);\n"
            + "        });\n"
            + "    }\n"
            + "\n"
            + "    function login(password) {\n"
            + "        if (!HAS_CREDENTIALS || get('loginTried')) { reportOnce('/ask'); return; }\n"
            + "        set('loginTried', 1);\n"
            + "        var username = findUsername(password);\n"
            + "        if (username) { setValue(username, USERNAME); }\n"
            + "        setValue(password, PASSWORD);\n"
            + "        if (!submit(password, LOGIN_LABELS)) { reportOnce('/reoptimize'); return; }\n"
            + "        // A login made without loading a new page is checked again here.\n"
            + "        setTimeout(function () { step(0); }, 8000);\n"
            + "    }\n"
            + "\n"
            + "    function setChannel(selects) {\n"
            + "        for (var i = 0; i < selects.length; i++) {\n"
            + "            var option = optionOf(selects[i]);\n"
            + "            if (option) {\n"
            + "                var select = selects[i];\n"
            + "                setValue(select, option.value);\n"
            + "                set('submitted', 1);\n"
            + "                report('/optSuccess/' + CHANNEL, function () {\n"
            + "                    submit(select, SAVE_LABELS);\n"
            + "                    // A save made without loading a new page is checked here.\n"
            + "                    setTimeout(checkRestart, 3000);\n"
            + "                });\n"
            + "                return;\n"
            + "            }\n"
            + "        }\n"
            + "        reportOnce('/reoptimize');\n"
            + "    }\n"
            + "\n"
            + "    function checkRestart() {\n"
            + "        var text = documents().map(function (doc) {\n"
            + "            return doc.body ? (doc.body.innerText || doc.body.textContent || '') : '';\n"
            + "        }).join(' ');\n"
            + "        if (RESTART_TEXT.test(text)) { reportOnce('/restart'); }\n"
            + "    }\n"
            + "\n"
            + "    // Follows a wireless settings link not followed before; false when there is none.\n"
            + "    function openWirelessPage() {\n"
            + "        var navigations = Number(get('navigations') || 0);\n"
            + "        var visited = get('visited') || '';\n"
            + "        if (navigations >= MAX_NAVIGATIONS) { return false; }\n"
            + "        var links = findAll('a[href], area[href]', function (el) {\n"
            + "            var label = (el.textContent || '') + ' ' + el.getAttribute('href');\n"
            + "            return WIRELESS_LINKS.test(label) && !UNSAFE_LINKS.test(label) && visited.indexOf('|' + label + '|') < 0;\n"
            + "        });\n"
            + "        if (links.length === 0) { return false; }\n"
            + "        var label = (links[0].textContent || '') + ' ' + links[0].getAttribute('href');\n"
            + "        set('navigations', navigations + 1);\n"
            + "        set('visited', visited + '|' + label + '|');\n"
            + "        links[0].click();\n"
            + "        // A menu that changes the page without loading a new one is checked again here.\n"
            + "        setTimeout(function () { step(0); }, 3000);\n"
            + "        return true;\n"
            + "    }\n"
            + "\n"
            + "    function step(attempt) {\n"
            + "        if (get('submitted')) { checkRestart(); return; }\n"
            + "        if (findAll('input', function (el) { return named(el, CAPTCHA_NAMES); }).length > 0) {\n"
            + "            reportOnce('/captcha');\n"
            + "            return;\n"
            + "        }\n"
            + "        var selects = findChannelSelects();\n"
            + "        var passwords = selects.length > 0 ? [] : findAll('input[type=password]');\n"
            + "        if (passwords.length > 0) { login(passwords[0]); return; }\n"
            + "        if (selects.length === 0 && attempt < MAX_ATTEMPTS) {\n"
            + "            // The page may still be building its form.\n"
            + "            setTimeout(function () { step(attempt + 1); }, 1000);\n"
            + "            return;\n"
            + "        }\n"
            + "        if (!get('loggedIn')) { set('loggedIn', 1); report('/loggedIn'); }\n"
            + "        if (selects.length > 0) { setChannel(selects); return; }\n"
            + "        if (!openWirelessPage()) { reportOnce('/reoptimize'); }\n"
            + "    }\n"
            + "\n"
            + "    // Confirmation prompts are accepted and alerts dropped: nobody sees this page.\n"
            + "    window.confirm = function () { return true; };\n"
            + "    window.alert = function () { };\n"
            + "    try {\n"
            + "        step(0);\n"
            + "    } catch (e) {\n"
            + "        reportOnce('/reoptimize');\n"
            + "    }\n"
            + "})();\n";

    private final String mBrand;
    private final String mModel;
    /**
     * Null means no stored value, and getScript then inserts ''. HAS_CREDENTIALS is false only
     * when both this and mPassword are null, which makes the script report /ask instead of trying
     * a login. With only a password stored, the script still logs in and fills any username field
     * with an empty string.
     */
    private final String mUsername;
    private final String mPassword;
    private final String mGateway;
    /**
     * Port of the app's local server that receives the script's reports; it is fixed for the life
     * of this object.
     */
    private final int mPort;
    /**
     * The only mutable field; it stays 0 until setOptimalChannel runs. In the script the channel
     * becomes part of the option pattern ^[^0-9]*N([^0-9]|$), so for 6 the options "6" and
     * "Channel 6" match while "16" and "60" do not.
     */
    private int mOptimalChannel;

    /**
     * Takes every value except the channel and stores them without checks; null credentials are
     * kept and mean not stored.
     */
    public AccessPoint(String brand, String model, String username, String password, String gateway, int port) {
        mBrand = brand;
        mModel = model;
        mUsername = username;
        mPassword = password;
        mGateway = gateway;
        mPort = port;
    }

    /**
     * getScript reads this value when it builds the text, so a script built before this call keeps
     * the old channel; only scripts built afterwards see the new one.
     */
    public void setOptimalChannel(int optimalChannel) {
        mOptimalChannel = optimalChannel;
    }

    public String getFormattedGateway() {
        return "http://" + mGateway + "/";
    }

    /**
     * The script with this router's callback port, stored credentials and optimal channel.
     */
    public String getScript() {
        return SCRIPT_TEMPLATE
                .replace("{{CALLBACK}}", jsString("http://" + CALLBACK_HOST + ":" + mPort))
                .replace("{{HAS_CREDENTIALS}}", String.valueOf(mUsername != null || mPassword != null))
                .replace("{{USERNAME}}", jsString(mUsername))
                .replace("{{PASSWORD}}", jsString(mPassword))
                .replace("{{CHANNEL}}", jsString(String.valueOf(mOptimalChannel)));
    }

    /**
     * value as a single-quoted JavaScript string literal ('' for null), safe inside the script.
     */
    static String jsString(String value) {
        // Null becomes the empty literal, so a missing username or password reads as '' in the
        // script, never as the word null.
        if (value == null) {
            return "''";
        }
        // The output always starts and ends with a single quote; for example, it's becomes
        // 'it\'s'.
        StringBuilder builder = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // A lone backslash would start an escape in JavaScript ('a\b' holds a backspace),
                // so it is doubled and the script reads back the same text.
                case '\\':
                    builder.append("\\\\");
                    break;
                // Without this escape, a single quote in a password would close the literal early
                // and break the script.
                case '\'':
                    builder.append("\\'");
                    break;
                // Raw line breaks are not allowed inside a JavaScript string literal, so they are
                // written as escapes; other control characters fall to the default branch.
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c > 0x7e || c == '"' || c == '<' || c == '>' || c == '&'
                            || c == '{' || c == '}') {
                        // %04x gives four lower-case hex digits, which always suffice because a
                        // char is at most 0xFFFF.
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        return builder.append('\'').toString();
    }
}
