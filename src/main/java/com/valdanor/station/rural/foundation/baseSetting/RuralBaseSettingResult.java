/*
 * Base-setting payload whose one entry is the temporary mobile setting: an in-use flag and the
 * number.
 */
package com.valdanor.station.rural.foundation.baseSetting;

public class RuralBaseSettingResult {

            public TempMobileSetting temp_mobile_setting;
            public class TempMobileSetting{
                    public boolean used;
                    public String temp_mobile;
            }


}
