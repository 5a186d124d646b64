package com.jallatec.smartaiedu;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int dialog_enter = 2130771996;
        public static int dialog_exit = 2130771997;
        public static int item_pop = 2130771999;
        public static int zoom_back_enter = 2130772015;
        public static int zoom_back_exit = 2130772016;
        public static int zoom_enter = 2130772017;
        public static int zoom_out_exit = 2130772018;
    }

    public static final class attr {
        private attr() {
        }

        public static int neuActiveStroke = 2130903861;
        public static int neuDepth = 2130903862;
        public static int neuFill = 2130903863;
        public static int neuFillEnd = 2130903864;
        public static int neuMargin = 2130903865;
        public static int neuPressable = 2130903866;
        public static int neuRadius = 2130903867;
        public static int neuShape = 2130903868;
        public static int neuStroke = 2130903869;
        public static int neuStrokeWidth = 2130903870;
    }

    public static final class bool {
        private bool() {
        }

        public static int light_system_bars = 2130968578;
    }

    public static final class color {
        private color() {
        }

        public static int accent_end = 2131034137;
        public static int accent_start = 2131034140;
        public static int background = 2131034143;
        public static int badge_end = 2131034148;
        public static int badge_start = 2131034149;
        public static int button_text = 2131034162;
        public static int danger = 2131034193;
        public static int dashboard_edge = 2131034194;
        public static int dialog_bottom = 2131034233;
        public static int dialog_stroke = 2131034234;
        public static int dialog_top = 2131034235;
        public static int drawer_background = 2131034240;
        public static int hero_end = 2131034245;
        public static int hero_middle = 2131034246;
        public static int hero_muted = 2131034247;
        public static int hero_start = 2131034248;
        public static int navigation_bar = 2131034905;
        public static int neu_dark = 2131034906;
        public static int neu_light = 2131034907;
        public static int on_accent = 2131034911;
        public static int on_badge = 2131034912;
        public static int on_primary = 2131034913;
        public static int option_correct = 2131034914;
        public static int option_wrong = 2131034915;
        public static int outline = 2131034916;
        public static int primary = 2131034917;
        public static int primary_container = 2131034918;
        public static int primary_dark = 2131034919;
        public static int segment_text = 2131034934;
        public static int status_bar = 2131034935;
        public static int success = 2131034936;
        public static int surface = 2131034937;
        public static int text = 2131034944;
        public static int text_muted = 2131034945;
        public static int white = 2131034948;
        public static int window_bottom = 2131034949;
        public static int window_middle = 2131034950;
        public static int window_top = 2131034951;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_auth_animated = 2131165305;
        public static int bg_auth_frame1 = 2131165306;
        public static int bg_auth_frame2 = 2131165307;
        public static int bg_auth_frame3 = 2131165308;
        public static int bg_avatar = 2131165309;
        public static int bg_avatar_pulse = 2131165310;
        public static int bg_avatar_well = 2131165311;
        public static int bg_badge_free = 2131165312;
        public static int bg_badge_premium = 2131165313;
        public static int bg_bar = 2131165314;
        public static int bg_button_face = 2131165315;
        public static int bg_button_gradient = 2131165316;
        public static int bg_button_off = 2131165317;
        public static int bg_button_soft = 2131165318;
        public static int bg_card_3d = 2131165319;
        public static int bg_chat_ai = 2131165320;
        public static int bg_chat_user = 2131165321;
        public static int bg_dashboard = 2131165322;
        public static int bg_dashboard_cta = 2131165323;
        public static int bg_dialog = 2131165324;
        public static int bg_dialog_window = 2131165325;
        public static int bg_header_frame1 = 2131165326;
        public static int bg_hero = 2131165327;
        public static int bg_hero_flat = 2131165328;
        public static int bg_input = 2131165329;
        public static int bg_input_edge = 2131165330;
        public static int bg_logo = 2131165331;
        public static int bg_nav = 2131165332;
        public static int bg_option = 2131165333;
        public static int bg_option_correct = 2131165334;
        public static int bg_option_wrong = 2131165335;
        public static int bg_otp = 2131165336;
        public static int bg_otp_active = 2131165337;
        public static int bg_otp_correct = 2131165338;
        public static int bg_otp_wrong = 2131165339;
        public static int bg_stat_icon = 2131165340;
        public static int bg_stat_tile = 2131165341;
        public static int bg_window = 2131165342;
        public static int blob_cyan = 2131165343;
        public static int blob_pink = 2131165344;
        public static int blob_violet = 2131165345;
        public static int ic_article = 2131165400;
        public static int ic_bolt = 2131165401;
        public static int ic_book = 2131165402;
        public static int ic_bookmark = 2131165403;
        public static int ic_camera = 2131165410;
        public static int ic_chat = 2131165411;
        public static int ic_chevron = 2131165412;
        public static int ic_delete = 2131165415;
        public static int ic_exam = 2131165416;
        public static int ic_facebook = 2131165417;
        public static int ic_google = 2131165418;
        public static int ic_history = 2131165419;
        public static int ic_home = 2131165420;
        public static int ic_launcher_foreground = 2131165422;
        public static int ic_logout = 2131165423;
        public static int ic_mail = 2131165427;
        public static int ic_our_apps = 2131165433;
        public static int ic_pdf = 2131165436;
        public static int ic_person = 2131165437;
        public static int ic_play = 2131165438;
        public static int ic_school = 2131165439;
        public static int ic_send = 2131165441;
        public static int ic_star = 2131165442;
        public static int ic_theme = 2131165443;
        public static int ic_trophy = 2131165444;
    }

    public static final class id {
        private id() {
        }

        public static int accessStrip = 2131230735;
        public static int authContent = 2131230801;
        public static int avatar = 2131230807;
        public static int avatarImage = 2131230808;
        public static int avatarInitial = 2131230809;
        public static int bottomNav = 2131230816;
        public static int buttonAiExplain = 2131230825;
        public static int buttonAttach = 2131230826;
        public static int buttonBookmark = 2131230827;
        public static int buttonBookmarks = 2131230828;
        public static int buttonCancel = 2131230829;
        public static int buttonChangeEmail = 2131230830;
        public static int buttonChangeLevel = 2131230831;
        public static int buttonChangePhoto = 2131230832;
        public static int buttonDeleteAccount = 2131230833;
        public static int buttonDone = 2131230834;
        public static int buttonFacebook = 2131230835;
        public static int buttonGoogle = 2131230836;
        public static int buttonLeaderboard = 2131230837;
        public static int buttonLeave = 2131230838;
        public static int buttonLogin = 2131230839;
        public static int buttonLogout = 2131230840;
        public static int buttonModelTests = 2131230841;
        public static int buttonMonthly = 2131230842;
        public static int buttonNext = 2131230843;
        public static int buttonOurApps = 2131230844;
        public static int buttonPastPapers = 2131230846;
        public static int buttonRegister = 2131230847;
        public static int buttonRemoveImage = 2131230848;
        public static int buttonResend = 2131230849;
        public static int buttonResults = 2131230850;
        public static int buttonSend = 2131230851;
        public static int buttonSkip = 2131230852;
        public static int buttonStay = 2131230853;
        public static int buttonSubmit = 2131230854;
        public static int buttonSubscription = 2131230855;
        public static int buttonVerify = 2131230856;
        public static int buttonYearly = 2131230857;
        public static int buttons = 2131230858;
        public static int cardUser = 2131230861;
        public static int container = 2131230891;
        public static int contentPanel = 2131230893;
        public static int dialogCard = 2131230914;
        public static int dots = 2131230923;
        public static int drawerGlowBottom = 2131230930;
        public static int drawerGlowTop = 2131230931;
        public static int drawerHeader = 2131230932;
        public static int drawerLayout = 2131230933;
        public static int drawerMenu = 2131230934;
        public static int drawerPanel = 2131230935;
        public static int flat = 2131230965;
        public static int headerAvatar = 2131230978;
        public static int headerAvatarFrame = 2131230979;
        public static int headerLevel = 2131230980;
        public static int headerName = 2131230981;
        public static int headerPulse = 2131230982;
        public static int imageFeature = 2131230996;
        public static int imageIcon = 2131230997;
        public static int imagePanel = 2131230998;
        public static int imagePreview = 2131230999;
        public static int inputCode = 2131231003;
        public static int inputEmail = 2131231004;
        public static int inputName = 2131231005;
        public static int inputPassword = 2131231006;
        public static int inputPhone = 2131231007;
        public static int inputQuestion = 2131231008;
        public static int inset = 2131231009;
        public static int listQuestions = 2131231028;
        public static int menuAi = 2131231056;
        public static int menuBookmarks = 2131231057;
        public static int menuExams = 2131231058;
        public static int menuHome = 2131231059;
        public static int menuLeaderboard = 2131231060;
        public static int menuLogout = 2131231061;
        public static int menuProfile = 2131231062;
        public static int menuResults = 2131231063;
        public static int menuSubscription = 2131231064;
        public static int menuTheme = 2131231065;
        public static int nav_ai = 2131231100;
        public static int nav_exams = 2131231101;
        public static int nav_home = 2131231102;
        public static int nav_profile = 2131231103;
        public static int noticeContainer = 2131231116;
        public static int optionA = 2131231137;
        public static int optionB = 2131231138;
        public static int optionC = 2131231139;
        public static int optionD = 2131231140;
        public static int otpBoxes = 2131231141;
        public static int pageContent = 2131231146;
        public static int profileMenu = 2131231162;
        public static int profileSections = 2131231163;
        public static int progress = 2131231164;
        public static int raised = 2131231169;
        public static int recycler = 2131231172;
        public static int root = 2131231179;
        public static int rowActions = 2131231181;
        public static int socialButtons = 2131231218;
        public static int spinnerLevel = 2131231221;
        public static int statChapters = 2131231235;
        public static int statPoints = 2131231236;
        public static int statSubjects = 2131231237;
        public static int swipeRefresh = 2131231245;
        public static int tag_icon_animator = 2131231251;
        public static int textAccess = 2131231263;
        public static int textAiExplanation = 2131231264;
        public static int textBadge = 2131231265;
        public static int textBody = 2131231266;
        public static int textCorrect = 2131231267;
        public static int textCounter = 2131231268;
        public static int textEmpty = 2131231269;
        public static int textExplanation = 2131231271;
        public static int textFooter = 2131231272;
        public static int textGiven = 2131231273;
        public static int textGreeting = 2131231274;
        public static int textLevel = 2131231275;
        public static int textLevelDetails = 2131231276;
        public static int textMessage = 2131231277;
        public static int textName = 2131231278;
        public static int textNote = 2131231279;
        public static int textPhone = 2131231280;
        public static int textPoints = 2131231281;
        public static int textQuestion = 2131231282;
        public static int textScore = 2131231283;
        public static int textStatus = 2131231287;
        public static int textSubtitle = 2131231288;
        public static int textSummary = 2131231289;
        public static int textThinking = 2131231290;
        public static int textTile = 2131231291;
        public static int textTimer = 2131231292;
        public static int textTitle = 2131231293;
        public static int textVerdict = 2131231295;
        public static int textWho = 2131231296;
        public static int toggleGroup = 2131231311;
        public static int toolbar = 2131231312;
        public static int videoView = 2131231333;
        public static int webView = 2131231341;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_email = 2131427356;
        public static int activity_exam = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_onboarding = 2131427360;
        public static int activity_otp = 2131427361;
        public static int activity_practice = 2131427362;
        public static int activity_register = 2131427363;
        public static int activity_result = 2131427364;
        public static int activity_social_profile = 2131427365;
        public static int activity_subscription = 2131427366;
        public static int activity_video = 2131427367;
        public static int dialog_exit = 2131427391;
        public static int fragment_ai = 2131427392;
        public static int fragment_exams = 2131427393;
        public static int fragment_home = 2131427394;
        public static int fragment_profile = 2131427395;
        public static int item_chat = 2131427398;
        public static int item_mcq = 2131427399;
        public static int item_mcq_footer = 2131427400;
        public static int item_notice = 2131427401;
        public static int item_review = 2131427402;
        public static int item_row = 2131427403;
        public static int item_subject = 2131427404;
        public static int view_avatar = 2131427475;
        public static int view_list = 2131427476;
        public static int view_social_buttons = 2131427477;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {
        }

        public static int action_ai_explain = 2131820571;
        public static int action_bookmarks = 2131820572;
        public static int action_cancel = 2131820573;
        public static int action_change_level = 2131820574;
        public static int action_change_photo = 2131820575;
        public static int action_delete = 2131820576;
        public static int action_delete_account = 2131820577;
        public static int action_done = 2131820578;
        public static int action_leaderboard = 2131820579;
        public static int action_login = 2131820580;
        public static int action_logout = 2131820581;
        public static int action_next = 2131820582;
        public static int action_prev = 2131820583;
        public static int action_register = 2131820584;
        public static int action_results = 2131820585;
        public static int action_send = 2131820586;
        public static int action_submit = 2131820587;
        public static int action_subscription = 2131820588;
        public static int ai_attach_camera = 2131820589;
        public static int ai_attach_gallery = 2131820590;
        public static int ai_attach_title = 2131820591;
        public static int ai_photo_marker = 2131820592;
        public static int ai_remove_photo = 2131820593;
        public static int ai_thinking = 2131820594;
        public static int ai_welcome = 2131820595;
        public static int app_name = 2131820599;
        public static int app_tagline = 2131820600;
        public static int dashboard_welcome = 2131820660;
        public static int default_web_client_id = 2131820661;
        public static int delete_confirm_message = 2131820662;
        public static int delete_confirm_title = 2131820663;
        public static int drawer_close = 2131820664;
        public static int drawer_open = 2131820665;
        public static int email_send = 2131820666;
        public static int email_text = 2131820667;
        public static int email_title = 2131820668;
        public static int empty_list = 2131820669;
        public static int exit_leave = 2131820672;
        public static int exit_message = 2131820673;
        public static int exit_stay = 2131820674;
        public static int exit_title = 2131820675;
        public static int facebook_app_id = 2131820679;
        public static int facebook_client_token = 2131820680;
        public static int fb_login_protocol_scheme = 2131820681;
        public static int gcm_defaultSenderId = 2131820683;
        public static int google_api_key = 2131820684;
        public static int google_app_id = 2131820685;
        public static int google_crash_reporting_api_key = 2131820686;
        public static int google_storage_bucket = 2131820687;
        public static int hint_ai_question = 2131820689;
        public static int hint_email = 2131820690;
        public static int hint_name = 2131820691;
        public static int hint_password = 2131820692;
        public static int hint_phone = 2131820693;
        public static int label_level = 2131820696;
        public static int link_login = 2131820697;
        public static int link_register = 2131820698;
        public static int locked_message = 2131820699;
        public static int menu_theme = 2131820738;
        public static int nav_ai = 2131820801;
        public static int nav_exams = 2131820802;
        public static int nav_home = 2131820803;
        public static int nav_profile = 2131820804;
        public static int onboarding_body_1 = 2131820805;
        public static int onboarding_body_2 = 2131820806;
        public static int onboarding_body_3 = 2131820807;
        public static int onboarding_body_4 = 2131820808;
        public static int onboarding_skip = 2131820809;
        public static int onboarding_start = 2131820810;
        public static int onboarding_title_1 = 2131820811;
        public static int onboarding_title_2 = 2131820812;
        public static int onboarding_title_3 = 2131820813;
        public static int onboarding_title_4 = 2131820814;
        public static int otp_change_email = 2131820815;
        public static int otp_resend = 2131820816;
        public static int otp_title_delete = 2131820817;
        public static int otp_title_verify = 2131820818;
        public static int otp_verify = 2131820819;
        public static int project_id = 2131820825;
        public static int social_facebook = 2131820832;
        public static int social_google = 2131820833;
        public static int social_or = 2131820834;
        public static int social_profile_done = 2131820835;
        public static int social_profile_title = 2131820836;
        public static int stat_chapters = 2131820837;
        public static int stat_points = 2131820838;
        public static int stat_subjects = 2131820839;
        public static int sub_benefits = 2131820841;
        public static int sub_benefits_title = 2131820842;
        public static int tab_model_tests = 2131820843;
        public static int tab_past_papers = 2131820844;
        public static int theme_dark = 2131820845;
        public static int theme_light = 2131820846;
        public static int theme_system = 2131820847;
        public static int title_payment = 2131820848;
        public static int title_practice = 2131820849;
        public static int title_review = 2131820850;
        public static int title_subjects = 2131820851;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_SmartAI = 2131886200;
        public static int Card3D = 2131886368;
        public static int Circle = 2131886372;
        public static int DialogPop = 2131886373;
        public static int DrawerItem = 2131886374;
        public static int FlatActionBar = 2131886375;
        public static int GradientButton = 2131886376;
        public static int HomeStat = 2131886377;
        public static int HomeStatIcon = 2131886378;
        public static int HomeStatLabel = 2131886379;
        public static int HomeStatNumber = 2131886380;
        public static int NeuAlertDialog = 2131886401;
        public static int NeuInput = 2131886402;
        public static int OtpBox = 2131886403;
        public static int PracticeOption = 2131886418;
        public static int ScreenTransitions = 2131886436;
        public static int SegmentButton = 2131886437;
        public static int SocialButton = 2131886500;
        public static int SoftButton = 2131886501;
        public static int Theme_SmartAI = 2131886733;
        public static int Theme_SmartAI_Main = 2131886734;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] NeuDrawable = { R.attr.neuActiveStroke, R.attr.neuDepth, R.attr.neuFill,
                R.attr.neuFillEnd, R.attr.neuMargin, R.attr.neuPressable, R.attr.neuRadius, R.attr.neuShape,
                R.attr.neuStroke, R.attr.neuStrokeWidth };
        public static int NeuDrawable_neuActiveStroke = 0;
        public static int NeuDrawable_neuDepth = 1;
        public static int NeuDrawable_neuFill = 2;
        public static int NeuDrawable_neuFillEnd = 3;
        public static int NeuDrawable_neuMargin = 4;
        public static int NeuDrawable_neuPressable = 5;
        public static int NeuDrawable_neuRadius = 6;
        public static int NeuDrawable_neuShape = 7;
        public static int NeuDrawable_neuStroke = 8;
        public static int NeuDrawable_neuStrokeWidth = 9;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132017152;
        public static int ourapps_paths = 2132017153;
    }
}
