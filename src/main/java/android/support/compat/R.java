package android.support.compat;

public final class R {
	
	public static final class id {
		public static final int action_container = 0x7f08000e;
		public static final int action_image = 0x7f080011;
		public static final int action_text = 0x7f080017;
		public static final int actions = 0x7f080018;
		public static final int async = 0x7f080022;
		public static final int blocking = 0x7f080027;
		public static final int chronometer = 0x7f080030;
		public static final int forever = 0x7f080045;
		public static final int icon = 0x7f080049;
		public static final int icon_group = 0x7f08004a;
		public static final int info = 0x7f08004e;
		public static final int italic = 0x7f08004f;
		public static final int line1 = 0x7f080052;
		public static final int line3 = 0x7f080053;
		public static final int normal = 0x7f08006c;
		public static final int notification_background = 0x7f08006d;
		public static final int notification_main_column = 0x7f08006e;
		public static final int notification_main_column_container = 0x7f08006f;
		public static final int right_icon = 0x7f08007b;
		public static final int right_side = 0x7f08007c;
		public static final int tag_transition_group = 0x7f0800a5;
		public static final int text = 0x7f0800a7;
		public static final int text2 = 0x7f0800a8;
		public static final int time = 0x7f0800ab;
		public static final int title = 0x7f0800ac;
		public static final int action_divider = 0x7f080010;
	}
	
	public static final class styleable {
		public static final int FontFamily_fontProviderAuthority = 0x0;
		public static final int FontFamily_fontProviderCerts = 0x1;
		public static final int FontFamily_fontProviderFetchStrategy = 0x2;
		public static final int FontFamily_fontProviderFetchTimeout = 0x3;
		public static final int FontFamily_fontProviderPackage = 0x4;
		public static final int FontFamily_fontProviderQuery = 0x5;
		public static final int FontFamilyFont_android_font = 0x0;
		public static final int FontFamilyFont_android_fontWeight = 0x1;
		public static final int FontFamilyFont_android_fontStyle = 0x2;
		public static final int FontFamilyFont_font = 0x3;
		public static final int FontFamilyFont_fontStyle = 0x4;
		public static final int FontFamilyFont_fontWeight = 0x5;
        public static final int[] FontFamily = new int[]{2130903169, 2130903170, 2130903171, 2130903172, 2130903173, 2130903174};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130903167, 2130903175, 2130903176};
	}
	

}
