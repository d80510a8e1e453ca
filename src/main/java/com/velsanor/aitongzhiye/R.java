package com.velsanor.aitongzhiye;

public final class R {
	
    private R(){}
    
    public static final class mipmap {
    	
        private mipmap() {
        }

        public static int ic_launcher = 0x7f060000;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f070000;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 0x7f080000;
        
    }
    
    
}
