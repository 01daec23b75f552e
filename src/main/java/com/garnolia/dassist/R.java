package com.garnolia.dassist;

public final class R {
  private R() {}

  public static final class array {
    public static int offer_modes=0x7f030000;

    public static int price_ui_themes=0x7f030001;

    private array() {}
  }

  public static final class bool {
    public static int settings_light_bars=0x7f050002;

    private bool() {}
  }

  public static final class color {
    public static int ic_launcher_background=0x7f060035;

    public static int settings_accent=0x7f060052;

    public static int settings_background=0x7f060053;

    public static int settings_button=0x7f060054;

    public static int settings_button_text=0x7f060055;

    public static int settings_card=0x7f060056;

    public static int settings_danger=0x7f060057;

    public static int settings_label=0x7f060058;

    public static int settings_stroke=0x7f060059;

    public static int settings_switch_text=0x7f06005a;

    public static int settings_text=0x7f06005b;

    public static int settings_text_secondary=0x7f06005c;

    private color() {}
  }

  public static final class drawable {
    public static int bg_calculator_overlay=0x7f08004f;

    public static int bg_settings_button=0x7f080050;

    public static int bg_settings_card=0x7f080051;

    public static int ic_calculator=0x7f08005a;

    public static int ic_calculator_shortcut=0x7f08005b;

    public static int ic_minimize=0x7f080062;

    public static int selector_calc_mode=0x7f080070;

    private drawable() {}
  }

  public static final class id {
    public static int btn0=0x7f090041;

    public static int btn00=0x7f090042;

    public static int btn1=0x7f090043;

    public static int btn2=0x7f090044;

    public static int btn3=0x7f090045;

    public static int btn4=0x7f090046;

    public static int btn5=0x7f090047;

    public static int btn6=0x7f090048;

    public static int btn7=0x7f090049;

    public static int btn8=0x7f09004a;

    public static int btn9=0x7f09004b;

    public static int btnBS=0x7f09004c;

    public static int btnC=0x7f09004d;

    public static int btnEqual=0x7f09004e;

    public static int btnPlus=0x7f09004f;

    public static int btnReadAmount=0x7f090050;

    public static int buttonAccessibilitySettings=0x7f090051;

    public static int buttonCalculatorTest=0x7f090052;

    public static int buttonCancel=0x7f090053;

    public static int buttonClearAddresses=0x7f090054;

    public static int buttonClose=0x7f090055;

    public static int buttonCopyAction=0x7f090056;

    public static int buttonCopyCalculatorAction=0x7f090057;

    public static int buttonCopyPackage=0x7f090058;

    public static int buttonDevLog=0x7f090059;

    public static int buttonLogging=0x7f09005a;

    public static int buttonMinimize=0x7f09005b;

    public static int buttonNotificationSettings=0x7f09005c;

    public static int buttonOverlaySettings=0x7f09005d;

    public static int buttonPriceOverlayTest=0x7f09005f;

    public static int buttonResetTemplate=0x7f090060;

    public static int buttonSave=0x7f090061;

    public static int buttonSetRoi=0x7f090062;

    public static int buttonShizukuRequest=0x7f090063;

    public static int button_copy_slot_1=0x7f090064;

    public static int button_copy_slot_2=0x7f090065;

    public static int button_copy_slot_3=0x7f090066;

    public static int button_copy_slot_4=0x7f090067;

    public static int button_copy_slot_5=0x7f090068;

    public static int calculatorRoot=0x7f090069;

    public static int candidateContainer=0x7f09006a;

    public static int candidateScroll=0x7f09006b;

    public static int cardDeclineTap=0x7f09006c;

    public static int cropOverlayView=0x7f090074;

    public static int dragHandle=0x7f09007b;

    public static int editCashTriggerWords=0x7f09007c;

    public static int editWarningWords=0x7f09007d;

    public static int labelCalcOpacity=0x7f09008f;

    public static int labelDisplayDuration=0x7f090090;

    public static int labelOfferMode=0x7f090091;

    public static int labelPriceOpacity=0x7f090092;

    public static int labelPriceUiTheme=0x7f090093;

    public static int labelTtsPitch=0x7f090094;

    public static int labelTtsSpeechRate=0x7f090095;

    public static int labelTtsVolume=0x7f090096;

    public static int layoutCashTriggerAccordion=0x7f090097;

    public static int layoutCashTriggerContent=0x7f090098;

    public static int layoutDeclineControls=0x7f090099;

    public static int layoutDeclineSetup=0x7f09009a;

    public static int layoutWarningWordsAccordion=0x7f09009b;

    public static int layoutWarningWordsContent=0x7f09009c;

    public static int layout_address_slot_1=0x7f09009d;

    public static int layout_address_slot_2=0x7f09009e;

    public static int layout_address_slot_3=0x7f09009f;

    public static int layout_address_slot_4=0x7f0900a0;

    public static int layout_address_slot_5=0x7f0900a1;

    public static int layout_initial_settings=0x7f0900a2;

    public static int mainView=0x7f0900a7;

    public static int minimizedView=0x7f0900aa;

    public static int rowActionDecline=0x7f0900bb;

    public static int seekBarCalcOpacity=0x7f0900ca;

    public static int seekBarDisplayDuration=0x7f0900cb;

    public static int seekBarPriceOpacity=0x7f0900cc;

    public static int seekBarTtsPitch=0x7f0900cd;

    public static int seekBarTtsSpeechRate=0x7f0900ce;

    public static int seekBarTtsVolume=0x7f0900cf;

    public static int spinnerOfferMode=0x7f0900d7;

    public static int spinnerPriceUiTheme=0x7f0900d8;

    public static int statusAccessibility=0x7f0900dd;

    public static int statusNotification=0x7f0900de;

    public static int statusOverlay=0x7f0900df;

    public static int statusRoi=0x7f0900e0;

    public static int statusShizuku=0x7f0900e1;

    public static int statusTemplate=0x7f0900e2;

    public static int subTitleText=0x7f0900e3;

    public static int switchAddressNotification=0x7f0900e6;

    public static int switchFloatingCalculator=0x7f0900e7;

    public static int switchImageDecline=0x7f0900e8;

    public static int switchMaster=0x7f0900e9;

    public static int switchOfferAnalysis=0x7f0900ea;

    public static int switchScreenshotOverlay=0x7f0900eb;

    public static int switchTts=0x7f0900ec;

    public static int switchTtsReadDistance=0x7f0900ed;

    public static int switchVibration=0x7f0900ee;

    public static int switchWarningEnabled=0x7f0900ef;

    public static int textActionCalculator=0x7f090100;

    public static int textActionDecline=0x7f090101;

    public static int textBilled=0x7f090102;

    public static int textCaptureHint=0x7f090103;

    public static int textChange=0x7f090104;

    public static int textDeclineRequirement=0x7f090105;

    public static int textFormula=0x7f090106;

    public static int textPackageName=0x7f090107;

    public static int textReceived=0x7f090108;

    public static int text_address_slot_1=0x7f09010b;

    public static int text_address_slot_2=0x7f09010c;

    public static int text_address_slot_3=0x7f09010d;

    public static int text_address_slot_4=0x7f09010e;

    public static int text_address_slot_5=0x7f09010f;

    public static int titleText=0x7f090113;

    public static int toggleCashTriggerWords=0x7f090115;

    public static int toggleInitialSettings=0x7f090116;

    public static int toggleWarningWords=0x7f090117;

    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0c001c;

    public static int activity_template_crop=0x7f0c001d;

    public static int dialog_key_capture=0x7f0c001f;

    public static int layout_calculator=0x7f0c0022;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;

    public static int ic_launcher_foreground=0x7f0d0001;

    public static int ic_launcher_round=0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int action_open_accessibility_settings=0x7f0e001b;

    public static int action_open_overlay_settings=0x7f0e001c;

    public static int action_set_trigger_key=0x7f0e001d;

    public static int action_show_price_overlay_test=0x7f0e001e;

    public static int app_name=0x7f0e0020;

    public static int main_subtitle=0x7f0e0028;

    public static int main_title=0x7f0e0029;

    public static int offer_mode_both_read_both=0x7f0e002a;

    public static int offer_mode_both_read_distance=0x7f0e002b;

    public static int offer_mode_both_read_hourly=0x7f0e002c;

    public static int offer_mode_distance_only=0x7f0e002d;

    public static int offer_mode_hourly_only=0x7f0e002e;

    public static int setting_display_duration=0x7f0e0030;

    public static int setting_floating_calculator_enabled=0x7f0e0031;

    public static int setting_image_decline_enabled=0x7f0e0032;

    public static int setting_master_enabled=0x7f0e0033;

    public static int setting_offer_analysis_enabled=0x7f0e0034;

    public static int setting_offer_mode=0x7f0e0035;

    public static int setting_price_ui_theme=0x7f0e0036;

    public static int setting_screenshot_overlay_enabled=0x7f0e0037;

    public static int setting_tts_enabled=0x7f0e0038;

    public static int setting_tts_read_distance=0x7f0e0039;

    public static int shortcut_calculator_long=0x7f0e003a;

    public static int shortcut_calculator_short=0x7f0e003b;

    public static int status_accessibility_disabled=0x7f0e003c;

    public static int status_accessibility_enabled=0x7f0e003d;

    public static int status_overlay_granted=0x7f0e003f;

    public static int status_overlay_missing=0x7f0e0040;

    public static int status_trigger_key_format=0x7f0e0041;

    public static int trigger_capture_waiting=0x7f0e0042;

    public static int trigger_key_dialog_title=0x7f0e0043;

    public static int trigger_source_external=0x7f0e0044;

    public static int trigger_source_internal=0x7f0e0045;

    private string() {}
  }

  public static final class style {
    public static int Settings=0x7f0f00bc;

    public static int Settings_Button=0x7f0f00bd;

    public static int Settings_Card=0x7f0f00be;

    public static int Settings_Divider=0x7f0f00bf;

    public static int Settings_Help=0x7f0f00c0;

    public static int Settings_Label=0x7f0f00c1;

    public static int Settings_SectionTitle=0x7f0f00c2;

    public static int Settings_Seek=0x7f0f00c3;

    public static int Settings_Spinner=0x7f0f00c4;

    public static int Settings_Status=0x7f0f00c5;

    public static int Settings_SubSwitch=0x7f0f00c6;

    public static int Settings_SubTitle=0x7f0f00c7;

    public static int Settings_Switch=0x7f0f00c8;

    public static int Settings_TextButton=0x7f0f00c9;

    public static int Theme_DAssist=0x7f0f0118;

    public static int Theme_DAssist_Settings=0x7f0f0119;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config=0x7f110000;

    public static int shortcuts=0x7f110001;

    private xml() {}
  }
}
