package com.pelrinia.sync;

public final class R {

	public final static class drawable {
		public static final int ic_launcher=0x7f020073;
		public static final int no_bond_device=0x7f020089;
		
	}
	
	public final static class string {

        public static final int app_name = 0x7f090005;

        public static final int service_msg = 0x7f090006;
        public static final int fail_ver_mismatch = 0x7f090008;
        public static final int fail_addr_mismatch = 0x7f090007;
        
        public static final int fail_unknow = 0x7f090009;
        public static final int unbond_st = 0x7f09000a;
        public static final int unbond_st_content = 0x7f09000b;
        public static final int other_device_dialog_content = 0x7f09000e;
    }
}
