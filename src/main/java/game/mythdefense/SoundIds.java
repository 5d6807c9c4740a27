/*
 * Lists 45 int identifiers as named constants; the values run consecutively from btn_press to
 * smus_t2, each one greater than the line above, so they form a dense range.
 */
package game.mythdefense;

public final class SoundIds {
  public static final int btn_press             =   2131034112;
  public static final int btn_press_small       =   2131034113;
  /**
   * Shares the same numbering as the entries around it, so any code walking the whole range also
   * meets this value.
   */
  public static final int gtm_analytics         =   2131034114;
  public static final int s100                  =   2131034115;
  public static final int s101                  =   2131034116;
  /**
   * Name suffixes skip numbers (s101 is followed by s103) while values do not, so a value cannot
   * be computed from its suffix; s103 is btn_press plus 5.
   */
  public static final int s103                  =   2131034117;
  public static final int s104                  =   2131034118;
  public static final int s105                  =   2131034119;
  public static final int s106                  =   2131034120;
  public static final int s107                  =   2131034121;
  public static final int s108                  =   2131034122;
  public static final int s109                  =   2131034123;
  public static final int s110                  =   2131034124;
  public static final int s111                  =   2131034125;
  public static final int s113                  =   2131034126;
  public static final int s114                  =   2131034127;
  public static final int s116                  =   2131034128;
  public static final int s117                  =   2131034129;
  public static final int s119                  =   2131034130;
  public static final int s120                  =   2131034131;
  public static final int s122                  =   2131034132;
  public static final int s123                  =   2131034133;
  /**
   * A new block of suffixes starts here with no gap in values: s311 is just one above s123.
   */
  public static final int s311                  =   2131034134;
  public static final int s312                  =   2131034135;
  public static final int s314                  =   2131034136;
  public static final int s400                  =   2131034137;
  public static final int s401                  =   2131034138;
  public static final int s402                  =   2131034139;
  public static final int s403                  =   2131034140;
  public static final int s404                  =   2131034141;
  public static final int s405                  =   2131034142;
  public static final int s406                  =   2131034143;
  public static final int s407                  =   2131034144;
  public static final int s408                  =   2131034145;
  public static final int s410                  =   2131034146;
  public static final int s411                  =   2131034147;
  public static final int s412                  =   2131034148;
  public static final int s414                  =   2131034149;
  /**
   * The prefixed entries continue the same run; inserting a constant anywhere would mean
   * renumbering everything after it to keep the values consecutive.
   */
  public static final int seff_award            =   2131034150;
  public static final int seff_base             =   2131034151;
  public static final int seff_build            =   2131034152;
  public static final int seff_loss             =   2131034153;
  public static final int seff_win              =   2131034154;
  /**
   * The last two entries close the range at btn_press plus 44.
   */
  public static final int smus_t1               =   2131034155;
  public static final int smus_t2               =   2131034156;
}
