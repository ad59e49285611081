package com.twofortyfouram.locale.api;

/**
 * Wrapper for the R class, which allows a plug-in to access the internal resources of the Locale Developer Platform.
 */
public final class R {
	/**
     * style class wraps constant values from R.style
     */
    public static final class style {
        public static final int Theme_Locale_Dark = 0x7f0a0018;
        public static final int Theme_Locale_Dialog = 0x7f0a0019;
        public static final int Theme_Locale_Light = 0x7f0a001a;
        
        public static final int MotorolaListViewHackStyle = 0x7f0a0086;
    }

    /**
     * drawable class wraps constant values from R.drawable
     */
    public static final class drawable {
        public static final int twofortyfouram_locale_ic_menu_dontsave = 0x7f020055;
        public static final int twofortyfouram_locale_ic_menu_help = 0x7f020056;
        public static final int twofortyfouram_locale_ic_menu_save = 0x7f020057;
    }
    
    public static final class id {
        public static final int twofortyfouram_locale_menu_dontsave = 0x7f0c0009;
        public static final int twofortyfouram_locale_menu_help = 0x7f0c000a;
        public static final int twofortyfouram_locale_menu_save = 0x7f0c000b;
    }    

    /**
     * string class wraps constant values from R.string
     */
    public static final class string {
        public static final int twofortyfouram_locale_breadcrumb_format;
        public static final int twofortyfouram_locale_breadcrumb_separator;
        public static final int twofortyfouram_locale_menu_dontsave = 0x7f060016;
        public static final int twofortyfouram_locale_menu_help = 0x7f060017;
        public static final int twofortyfouram_locale_menu_save = 0x7f060018;

        // Assigned at class initialization, so these are not compile-time constants
        static {
            twofortyfouram_locale_breadcrumb_format = 0x7f060014;
            twofortyfouram_locale_breadcrumb_separator = 0x7f060015;
        }
    }

    public static final class menu {
        public static final int twofortyfouram_locale_help_save_dontsave = 0x7f0d0001;
    }
    
    public static final class integer {
		public static final int twofortyfouram_locale_maximum_blurb_length = 0x7f090000;
	}
}
