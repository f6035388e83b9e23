package com.ralnolin.fengwu;

public final class R {


    public static final class string {
        public static final int umeng_socialize_text_weixin_fav_key = 2131230730;
        public static final int umeng_socialize_text_weixin_key = 2131230728;
        public static final int umeng_socialize_text_wenxin_fav = 2131230722;
        public static final int umeng_socialize_text_whatsapp_key = 2131230756;
        public static final int umeng_socialize_text_ydnote_key = 2131230747;
        public static final int umeng_socialize_text_yixin_key = 2131230743;
        public static final int umeng_socialize_text_yixincircle_key = 2131230744;
        public static final int unable_to_connect = 2131230882;
        public static final int unable_to_get_loaction = 2131230909;
        public static final int user_card = 2131230788;
        public static final int user_name = 2131230873;
        public static final int video=2131230817;
        public static final int voice=2131230839;
        public static final int voice_call=2131230819;
        public static final int voice_can_msg = 2131231037;
        public static final int voice_cannot_msg = 2131231038;
        public static final int wallet_text_money_sum = 2131231084;
        public static final int withdrawal_tishi_1 = 2131231054;
        public static final int withdrawal_tishi_2 = 2131231055;
        public static final int yangshengqi=2131230842;
        public static final int you_are_group=2131230922;
    }

    public static final class style {


        public static final int ActionSheetStyleiOS7=2131296272;
        public static final int CMBAnimBottom=2131296268;
        public static final int CmbDialogStyle=2131296271;
        public static final int CmbDialogStyleBottom=2131296270;
        public static final int CmbDialogStyleBottomDark=2131296269;
        public static final int AppBaseTheme=2131296266;

        public static final int AnimFade2=2131296277;
        public static final int myThemeNoTitleBar=2131296408;

        public static final int AppTheme = 2131296267;

        public static final int ACPLDialog = 2131296256;
        public static final int Theme_UMDefault = 2131296262;
        public static final int Theme_UMDialog = 2131296261;
        public static final int Theme_PageIndicatorDefaults = 2131296410;
        public static final int Widget = 2131296411;
        public static final int Widget_TabPageIndicator = 2131296412;
        public static final int shareDialogWindowAnim = 2131296300;
        public static final int service_details_popwin_anim_style = 2131296301;
        public static final int activity_anim_1 = 2131296295;
        public static final int horizontal_slide_chat = 2131296285;

        public static final int AnimBottom = 2131296278;
        public static final int AnimFade = 2131296276;
        public static final int AnimHead = 2131296281;
        public static final int AnimTop = 2131296279;
        public static final int AnimTop2 = 2131296280;
        public static final int Anim_style = 2131296282;
        public static final int Anim_style2 = 2131296283;
        public static final int HeadScale = 2131296292;
        public static final int MyAlertDialog = 2131296289;
        public static final int MyBackLoginStyle = 2131296288;
        public static final int MyDialogStyle = 2131296287;
        public static final int MyDialogStyleBottom = 2131296290;
        public static final int MyDialogStyleTop = 2131296291;
        public static final int TextAppearance_TabPageIndicator = 2131296413;
        public static final int Theme_NoBackground = 2131296407;
        public static final int Theme_NoTitleBar = 2131296405;
        public static final int Theme_NoTitleBarTranslucent = 2131296406;
        public static final int Widget_IconPageIndicator = 2131296414;
        public static final int bottom_line_edit_text_style = 2131296294;
        public static final int btn_1 = 2131296302;
        public static final int btn_2 = 2131296303;
        public static final int btn_3 = 2131296304;
        public static final int btn_4 = 2131296305;
        public static final int btn_5 = 2131296306;
        public static final int btn_6 = 2131296307;
        public static final int chat_content_date_style = 2131296273;
        public static final int chat_text_date_style = 2131296275;
        public static final int chat_text_name_style = 2131296274;
        public static final int devide_line_eee = 2131296293;
        public static final int dialog_no_title = 2131296296;
        public static final int dialog_no_title_anim = 2131296297;
        public static final int dialog_no_title_no_background = 2131296298;
        public static final int dialog_share = 2131296299;
        public static final int div_line = 2131296402;
        public static final int div_line_near = 2131296403;
        public static final int horizontal_slide = 2131296284;
        public static final int nornal_style = 2131296286;
        public static final int oaprogress = 2131296409;
        public static final int room_rating_bar = 2131296401;
        public static final int text_11_11 = 2131296392;
        public static final int text_13_hui = 2131296344;
        public static final int text_15_1 = 2131296398;
        public static final int text_1_1 = 2131296308;
        public static final int text_1_11 = 2131296311;
        public static final int text_1_2 = 2131296309;
        public static final int text_1_20 = 2131296312;
        public static final int text_1_5 = 2131296310;
        public static final int text_1_9 = 2131296313;
        public static final int text_1_hui = 2131296314;
        public static final int text_2_1 = 2131296316;
        public static final int text_2_11 = 2131296323;
        public static final int text_2_2 = 2131296317;
        public static final int text_2_20 = 2131296324;
        public static final int text_2_21 = 2131296325;
        public static final int text_2_3 = 2131296318;
        public static final int text_2_4 = 2131296319;
        public static final int text_2_5 = 2131296320;
        public static final int text_2_6 = 2131296321;
        public static final int text_2_7 = 2131296322;
        public static final int text_2_9 = 2131296326;
        public static final int text_2_green = 2131296328;
        public static final int text_2_hui = 2131296327;
        public static final int text_3_1 = 2131296331;
        public static final int text_3_10 = 2131296340;
        public static final int text_3_11 = 2131296341;
        public static final int text_3_12 = 2131296343;
        public static final int text_3_2 = 2131296332;
        public static final int text_3_22 = 2131296342;
        public static final int text_3_3 = 2131296333;
        public static final int text_3_4 = 2131296334;
        public static final int text_3_5 = 2131296335;
        public static final int text_3_6 = 2131296336;
        public static final int text_3_7 = 2131296337;
        public static final int text_3_8 = 2131296338;
        public static final int text_3_9 = 2131296339;
        public static final int text_3_green = 2131296330;
        public static final int text_3_hui = 2131296329;
        public static final int text_3_red = 2131296345;
        public static final int text_4_1 = 2131296347;
        public static final int text_4_10 = 2131296362;
        public static final int text_4_11 = 2131296356;
        public static final int text_4_12 = 2131296357;
        public static final int text_4_13 = 2131296358;
        public static final int text_4_14 = 2131296363;
        public static final int text_4_15 = 2131296359;
        public static final int text_4_16 = 2131296360;
        public static final int text_4_2 = 2131296348;
        public static final int text_4_20 = 2131296361;
        public static final int text_4_23 = 2131296364;
        public static final int text_4_3 = 2131296349;
        public static final int text_4_4 = 2131296350;
        public static final int text_4_5 = 2131296351;
        public static final int text_4_6 = 2131296352;
        public static final int text_4_7 = 2131296353;
        public static final int text_4_8 = 2131296354;
        public static final int text_4_9 = 2131296355;
        public static final int text_4_hui = 2131296346;
        public static final int text_4_red = 2131296366;
        public static final int text_4_wallet = 2131296365;
        public static final int text_5_1 = 2131296368;
        public static final int text_5_10 = 2131296378;
        public static final int text_5_11 = 2131296377;
        public static final int text_5_12 = 2131296379;
        public static final int text_5_2 = 2131296369;
        public static final int text_5_20 = 2131296380;
        public static final int text_5_3 = 2131296370;
        public static final int text_5_4 = 2131296371;
        public static final int text_5_5 = 2131296372;
        public static final int text_5_6 = 2131296373;
        public static final int text_5_7 = 2131296374;
        public static final int text_5_8 = 2131296375;
        public static final int text_5_9 = 2131296376;
        public static final int text_5_hui = 2131296367;
        public static final int text_5_wallet = 2131296381;
        public static final int text_6_1 = 2131296383;
        public static final int text_6_10 = 2131296390;
        public static final int text_6_11 = 2131296391;
        public static final int text_6_2 = 2131296384;
        public static final int text_6_3 = 2131296385;
        public static final int text_6_4 = 2131296386;
        public static final int text_6_5 = 2131296387;
        public static final int text_6_6 = 2131296388;
        public static final int text_6_7 = 2131296389;
        public static final int text_6_hui = 2131296382;
        public static final int text_7_1 = 2131296395;
        public static final int text_7_11 = 2131296394;
        public static final int text_7_2 = 2131296396;
        public static final int text_8_11 = 2131296393;
        public static final int text_8_2 = 2131296397;
        public static final int text_9sp_hui = 2131296315;
        public static final int text_progressbar_style = 2131296399;
        public static final int text_title_style = 2131296400;
        public static final int translucent = 2131296404;
        public static final int umeng_socialize_action_bar_item_im = 2131296258;
        public static final int umeng_socialize_action_bar_item_tv = 2131296259;
        public static final int umeng_socialize_action_bar_itemlayout = 2131296257;
        public static final int umeng_socialize_divider = 2131296263;
        public static final int umeng_socialize_edit_padding = 2131296265;
        public static final int umeng_socialize_list_item = 2131296264;
        public static final int umeng_socialize_popup_dialog = 2131296260;
    }



    public static final class styleable {

        public static final int[] View =
                {
                        0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
                        0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
                        0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
                        0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f,
                        0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
                        0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027,
                        0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b,
                        0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f,
                        0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033,
                        0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037,
                        0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b,
                        0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f,
                        0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043,
                        0x7f010044, 0x7f010045, 0x7f010046, 0x7f010047,
                        0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b,
                        0x7f01004c, 0x7f01004d, 0x7f01004e, 0x7f01004f,
                        0x7f010050, 0x7f010051, 0x7f010052
                };

        public static final int View_id = 0x0;

        public static final int View_tag = 0x1;

        public static final int View_scrollX = 0x2;

        public static final int View_scrollY = 0x3;

        public static final int View_padding = 0x4;

        public static final int View_paddingLeft = 0x5;

        public static final int View_paddingTop = 0x6;

        public static final int View_paddingRight = 0x7;

        public static final int View_paddingBottom = 0x8;

        public static final int View_focusable = 0xb;

        public static final int View_focusableInTouchMode = 0xc;

        public static final int View_visibility = 0xd;

        public static final int View_fitsSystemWindows = 0xe;

        public static final int View_scrollbars = 0xf;

        public static final int View_scrollbarStyle = 0x10;

        public static final int View_isScrollContainer = 0x11;

        public static final int View_fadeScrollbars = 0x12;

        public static final int View_scrollbarFadeDuration = 0x13;

        public static final int View_scrollbarDefaultDelayBeforeFade = 0x14;

        public static final int View_scrollbarSize = 0x15;

        public static final int View_scrollbarThumbHorizontal = 0x16;

        public static final int View_scrollbarThumbVertical = 0x17;

        public static final int View_scrollbarTrackHorizontal = 0x18;

        public static final int View_scrollbarTrackVertical = 0x19;

        public static final int View_scrollbarAlwaysDrawHorizontalTrack = 0x1a;

        public static final int View_scrollbarAlwaysDrawVerticalTrack = 0x1b;

        public static final int View_fadingEdge = 0x1c;

        public static final int View_requiresFadingEdge = 0x1d;

        public static final int View_fadingEdgeLength = 0x1e;

        public static final int View_nextFocusLeft = 0x1f;

        public static final int View_nextFocusRight = 0x20;

        public static final int View_nextFocusUp = 0x21;

        public static final int View_nextFocusDown = 0x22;

        public static final int View_nextFocusForward = 0x23;

        public static final int View_clickable = 0x24;

        public static final int View_longClickable = 0x25;

        public static final int View_saveEnabled = 0x26;

        public static final int View_filterTouchesWhenObscured = 0x27;

        public static final int View_drawingCacheQuality = 0x28;

        public static final int View_keepScreenOn = 0x29;

        public static final int View_duplicateParentState = 0x2a;

        public static final int View_minHeight = 0x2b;

        public static final int View_minWidth = 0x2c;

        public static final int View_soundEffectsEnabled = 0x2d;

        public static final int View_hapticFeedbackEnabled = 0x2e;

        public static final int View_contentDescription = 0x2f;

        public static final int View_onClick = 0x30;

        public static final int View_overScrollMode = 0x31;

        public static final int View_alpha = 0x32;

        public static final int View_transformPivotX = 0x35;

        public static final int View_transformPivotY = 0x36;

        public static final int View_translationX = 0x33;

        public static final int View_translationY = 0x34;

        public static final int View_rotation = 0x37;

        public static final int View_rotationX = 0x38;

        public static final int View_rotationY = 0x39;

        public static final int View_scaleX = 0x3a;

        public static final int View_scaleY = 0x3b;

        public static final int View_verticalScrollbarPosition = 0x3c;

        public static final int View_layerType = 0x3d;

        public static final int View_layoutDirection = 0x3e;

        public static final int View_textDirection = 0x3f;

        public static final int View_textAlignment = 0x40;

        public static final int View_importantForAccessibility = 0x41;

        public static final int View_accessibilityFocusable = 0x42;

        public static final int View_paddingStart = 0x9;

        public static final int View_paddingEnd = 0xa;

        public static final int[] ViewGroup =
                {
                        0x7f010053, 0x7f010054, 0x7f010055, 0x7f010056,
                        0x7f010057, 0x7f010058, 0x7f010059, 0x7f01005a,
                        0x7f01005b, 0x7f01005c
                };

        public static final int[] MultiColumnListView =
                {
                        0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a
                };

        public static final int[] ListView =
                {
                        0x7f010068, 0x7f010069, 0x7f01006a, 0x7f01006b,
                        0x7f01006c

                };

        public static final int MultiColumnListView_plaColumnNumber = 0x0;

        public static final int MultiColumnListView_plaLandscapeColumnNumber = 0x1;

        public static final int MultiColumnListView_plaColumnPaddingLeft = 0x2;

        public static final int MultiColumnListView_plaColumnPaddingRight = 0x3;

        public static final int ListView_overScrollHeader = 0x3;

        public static final int ListView_overScrollFooter = 0x4;

        public static final int ListView_dividerHeight = 0x0;

        public static final int ListView_headerDividersEnabled = 0x1;

        public static final int ListView_footerDividersEnabled = 0x2;

        public static final int[] ViewPagerIndicator =
                {
                        0x7f010080, 0x7f010081, 0x7f010082, 0x7f010083,
                        0x7f010084, 0x7f010085
                };

        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0x0;

        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 0x1;

        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 0x2;

        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 0x3;

        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 0x4;

        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 0x5;

        public static final int[] LinePageIndicator =
                {
                        0x10100D4, 0x7f010086, 0x7f010087, 0x7f010088,
                        0x7f010089, 0x7f01008f, 0x7f010090
                };

        public static final int LinePageIndicator_android_background = 0x0;

        public static final int LinePageIndicator_centered = 0x1;

        public static final int LinePageIndicator_selectedColor = 0x2;

        public static final int LinePageIndicator_strokeWidth = 0x3;

        public static final int LinePageIndicator_unselectedColor = 0x4;

        public static final int LinePageIndicator_lineWidth = 0x5;

        public static final int LinePageIndicator_gapWidth = 0x6;

        public static final int ViewGroup_animateLayoutChanges = 0x0;

        public static final int ViewGroup_clipChildren = 0x1;

        public static final int ViewGroup_clipToPadding = 0x2;

        public static final int ViewGroup_layoutAnimation = 0x3;

        public static final int ViewGroup_animationCache = 0x4;

        public static final int ViewGroup_persistentDrawingCache = 0x5;

        public static final int ViewGroup_alwaysDrawnWithCache = 0x6;

        public static final int ViewGroup_addStatesFromChildren = 0x7;

        public static final int ViewGroup_descendantFocusability = 0x8;

        public static final int ViewGroup_splitMotionEvents = 0x9;

        public static final int[] AbsListView =
                {
                        0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060,
                        0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064,
                        0x7f010065, 0x7f010066, 0x7f010067
                };

        public static final int AbsListView_listSelector = 0x0;

        public static final int AbsListView_drawSelectorOnTop = 0x1;

        public static final int AbsListView_stackFromBottom = 0x2;

        public static final int AbsListView_scrollingCache = 0x3;

        public static final int AbsListView_textFilterEnabled = 0x4;

        public static final int AbsListView_transcriptMode = 0x5;

        public static final int AbsListView_cacheColorHint = 0x6;

        public static final int AbsListView_fastScrollEnabled = 0x7;

        public static final int AbsListView_smoothScrollbar = 0x8;

        public static final int AbsListView_choiceMode = 0x9;

        public static final int AbsListView_fastScrollAlwaysVisible = 0xa;

        public static final int[] PullToRefreshView =
                {
                        0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
                        0x7f01000f
                };

        public static final int PullToRefreshView_ptrHeight = 0x0;

        public static final int PullToRefreshView_ptrSpinnerMarginRight = 0x1;

        public static final int PullToRefreshView_ptrArrowMarginRight = 0x2;

        public static final int PullToRefreshView_ptrTextSize = 0x3;

        public static final int PullToRefreshView_ptrLastUpdateTextSize = 0x4;

        public static final int[] CropImageView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004
        };

        public static final int CropImageView_guidelines = 0;

        public static final int CropImageView_fixAspectRatio = 1;

        public static final int CropImageView_aspectRatioX = 2;

        public static final int CropImageView_aspectRatioY = 3;

        public static final int CropImageView_imageResource = 4;

        /**
         * 用户自定义属性
         * */
        public static final int[] CmbEditText = {
                0x7f01007a, 0x7f01007b, 0x7f01007c
        };

        public static final int CmbEditText_KeyBoardType = 0;

        public static final int CmbEditText_Length = 1;

        public static final int CmbEditText_isPassword = 2;

        public static final int[] Emojicon = {
                0x7f01007d, 0x7f01007e, 0x7f01007f
        };

        public static final int Emojicon_emojiconSize = 0;

        public static final int Emojicon_emojiconTextStart = 1;

        public static final int Emojicon_emojiconTextLength = 2;

        public static final int[] ActionSheets = {
                0x7f01006d
        };

        public static final int ActionSheets_actionSheetStyle = 0;

        public static final int[] ActionSheet = {
                0x7f01006e, 0x7f01006f, 0x7f010070, 0x7f010071,
                0x7f010072, 0x7f010073, 0x7f010074, 0x7f010075,
                0x7f010076, 0x7f010077, 0x7f010078, 0x7f010079
        };

        public static final int ActionSheet_actionSheetBackground = 0;

        public static final int ActionSheet_cancelButtonBackground = 1;

        public static final int ActionSheet_otherButtonTopBackground = 2;

        public static final int ActionSheet_otherButtonMiddleBackground = 3;

        public static final int ActionSheet_otherButtonBottomBackground = 4;

        public static final int ActionSheet_otherButtonSingleBackground = 5;

        public static final int ActionSheet_cancelButtonTextColor = 6;

        public static final int ActionSheet_otherButtonTextColor = 7;

        public static final int ActionSheet_actionSheetPadding = 8;

        public static final int ActionSheet_otherButtonSpacing = 9;

        public static final int ActionSheet_cancelButtonMarginTop = 10;

        public static final int ActionSheet_actionSheetTextSize = 11;

        public static final int[] TitlePageIndicator = {
                0x1010095, 0x1010098, 0x10100D4, 0x7f010087,
                0x7f010091, 0x7f010092, 0x7f010093, 0x7f010094,
                0x7f010095, 0x7f010096, 0x7f010097, 0x7f010098,
                0x7f010099, 0x7f01009a, 0x7f01009b
        };

        public static final int TitlePageIndicator_android_textSize = 0x0;

        public static final int TitlePageIndicator_android_textColor = 0x1;

        public static final int TitlePageIndicator_android_background = 0x2;

        public static final int TitlePageIndicator_selectedColor = 0x3;

        public static final int TitlePageIndicator_selectedBold = 0xc;

        public static final int TitlePageIndicator_titlePadding = 0xd;

        public static final int TitlePageIndicator_topPadding = 0xe;

        public static final int TitlePageIndicator_footerColor = 0x5;

        public static final int TitlePageIndicator_footerLineHeight = 0x6;

        public static final int TitlePageIndicator_footerIndicatorStyle = 0x7;

        public static final int TitlePageIndicator_footerIndicatorHeight = 0x8;

        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 0x9;

        public static final int TitlePageIndicator_footerPadding = 0xa;

        public static final int TitlePageIndicator_linePosition = 0xb;

        public static final int TitlePageIndicator_clipPadding = 0x4;

        public static final int[] CirclePageIndicator = {
                0x10100C4, 0x10100D4, 0x7f010086, 0x7f010088,
                0x7f01008a, 0x7f01008b, 0x7f01008c, 0x7f01008d,
                0x7f01008e
        };

        public static final int CirclePageIndicator_centered = 0x2;

        public static final int CirclePageIndicator_android_orientation = 0x0;

        public static final int CirclePageIndicator_android_background = 0x1;

        public static final int CirclePageIndicator_radius = 0x6;

        public static final int CirclePageIndicator_snap = 0x7;

        public static final int CirclePageIndicator_strokeWidth = 0x3;

        public static final int CirclePageIndicator_pageColor = 0x5;

        public static final int CirclePageIndicator_fillColor = 0x4;

        public static final int CirclePageIndicator_strokeColor = 0x8;

        public static final int[] UnderlinePageIndicator = {
                0x10100D4, 0x7f010087, 0x7f01009c, 0x7f01009d,
                0x7f01009e
        };

        public static final int UnderlinePageIndicator_android_background = 0x0;

        public static final int UnderlinePageIndicator_selectedColor = 0x1;

        public static final int UnderlinePageIndicator_fades = 0x2;

        public static final int UnderlinePageIndicator_fadeDelay = 0x3;

        public static final int UnderlinePageIndicator_fadeLength = 0x4;


    }

    public static final class xml {
        /**
         * 安全键盘数字大写键盘布局
         */
        public static final int cmbkb_number = 0x7f050000;

        /**
         * 安全键盘
         */
        public static final int cmbkb_number_symbols = 0x7f050001;

        /**
         * 安全键盘数字小写键盘布局
         */
        public static final int cmbkb_number_with_change = 0x7f050002;

        /**
         * 纯数字小写，有小数点键盘布局
         */
        public static final int cmbkb_number_with_dot = 0x7f050003;

        /**
         * 纯数字小写，有X键盘布局
         */
        public static final int cmbkb_number_with_x = 0x7f050004;

        /**
         * 安全键盘qwerty键盘布局
         */
        public static final int cmbkb_qwerty = 0x7f050005;

        /**
         * 安全键盘字符键盘布局
         */
        public static final int cmbkb_symbols = 0x7f050006;


    }
}
