package com.example.jsbrowser;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 2131034145;

        public static int console_background = 2131034156;

        public static int console_divider = 2131034157;

        public static int console_error = 2131034158;

        public static int console_header = 2131034159;

        public static int console_info = 2131034160;

        public static int console_log = 2131034161;

        public static int console_result = 2131034162;

        public static int console_text = 2131034163;

        public static int console_warn = 2131034164;

        public static int purple_200 = 2131034197;

        public static int purple_500 = 2131034198;

        public static int purple_700 = 2131034199;

        public static int teal_200 = 2131034212;

        public static int teal_700 = 2131034213;

        public static int white = 2131034216;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_badge = 2131165263;

        public static int bg_code_input = 2131165264;

        public static int bg_console = 2131165265;

        public static int ic_launcher_background = 2131165280;

        public static int ic_launcher_foreground = 2131165281;
    }

    public static final class id {

        private id() {
        }

        public static int btnAddNewScript = 2131230786;

        public static int btnBack = 2131230787;

        public static int btnClearLogs = 2131230788;

        public static int btnDeleteScript = 2131230789;

        public static int btnEditScript = 2131230790;

        public static int btnEditorCancel = 2131230791;

        public static int btnEditorRun = 2131230792;

        public static int btnEditorSave = 2131230793;

        public static int btnGo = 2131230794;

        public static int btnMinimizeConsole = 2131230795;

        public static int btnOpacityToggle = 2131230796;

        public static int btnQuickRun = 2131230797;

        public static int btnReload = 2131230798;

        public static int btnResizeConsole = 2131230799;

        public static int btnRunScript = 2131230800;

        public static int btnScripts = 2131230801;

        public static int btnToggleConsole = 2131230802;

        public static int chipConsoleBadge = 2131230809;

        public static int consolePanel = 2131230814;

        public static int etQuickJs = 2131230826;

        public static int etScriptContent = 2131230827;

        public static int etScriptTitle = 2131230828;

        public static int etUrl = 2131230829;

        public static int lvConsoleLogs = 2131230852;

        public static int lvSavedScripts = 2131230853;

        public static int navigationBar = 2131230857;

        public static int progressBar = 2131230867;

        public static int rootLayout = 2131230874;

        public static int tvConsoleTitle = 2131230927;

        public static int tvEditorTitle = 2131230928;

        public static int tvEmptyScripts = 2131230929;

        public static int tvLogMessage = 2131230930;

        public static int tvLogSource = 2131230931;

        public static int tvLogTag = 2131230932;

        public static int tvScriptDate = 2131230933;

        public static int tvScriptPreview = 2131230934;

        public static int tvScriptTitle = 2131230935;

        public static int webView = 2131230945;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;

        public static int dialog_script_editor = 2131427358;

        public static int dialog_script_list = 2131427359;

        public static int item_log = 2131427362;

        public static int item_script = 2131427363;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131558428;

        public static int cancel = 2131558436;

        public static int clear = 2131558437;

        public static int console = 2131558438;

        public static int delete = 2131558439;

        public static int edit = 2131558440;

        public static int go = 2131558441;

        public static int js_quick_eval_hint = 2131558442;

        public static int new_script = 2131558443;

        public static int run = 2131558444;

        public static int save = 2131558445;

        public static int script_code_hint = 2131558446;

        public static int script_title_hint = 2131558447;

        public static int scripts = 2131558448;

        public static int url_hint = 2131558451;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_JsBrowser = 2131624202;
    }
}
