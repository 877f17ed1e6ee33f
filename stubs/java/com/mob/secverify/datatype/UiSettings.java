// Stand-in for Mob SecVerify (not served): the look of the one-key login page. This stand-in
// shows no such page; the settings are kept as given.
package com.mob.secverify.datatype;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the SecVerify SDK, where these settings shape the one-key login page, each builder setter
 * here only records its value in an ordered map. build() copies that map into an unmodifiable one,
 * so later builder calls leave a built UiSettings unchanged. The values come out only through
 * toString, which SecVerify.setUiSettings logs.
 */
public class UiSettings {

    /** The settings given, by name without "set" (e.g. "LogoWidth"). */
    private final Map<String, Object> values;

    private UiSettings(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @Override
    public String toString() {
        return "UiSettings" + values;
    }

    public static class Builder {

        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder setImmersiveTheme(boolean value) {
            values.put("ImmersiveTheme", value);
            return this;
        }

        public Builder setNavCloseImgHidden(boolean value) {
            values.put("NavCloseImgHidden", value);
            return this;
        }

        public Builder setLogoHidden(boolean value) {
            values.put("LogoHidden", value);
            return this;
        }

        public Builder setLogoImgId(int value) {
            values.put("LogoImgId", value);
            return this;
        }

        public Builder setLogoWidth(int value) {
            values.put("LogoWidth", value);
            return this;
        }

        public Builder setLogoHeight(int value) {
            values.put("LogoHeight", value);
            return this;
        }

        public Builder setLogoOffsetY(int value) {
            values.put("LogoOffsetY", value);
            return this;
        }

        public Builder setNumberSizeId(int value) {
            values.put("NumberSizeId", value);
            return this;
        }

        public Builder setNumberBold(boolean value) {
            values.put("NumberBold", value);
            return this;
        }

        public Builder setNumberOffsetY(int value) {
            values.put("NumberOffsetY", value);
            return this;
        }

        public Builder setSloganOffsetY(int value) {
            values.put("SloganOffsetY", value);
            return this;
        }

        public Builder setSloganTextSize(int value) {
            values.put("SloganTextSize", value);
            return this;
        }

        public Builder setLoginBtnTextId(String value) {
            values.put("LoginBtnTextId", value);
            return this;
        }

        public Builder setLoginBtnOffsetY(int value) {
            values.put("LoginBtnOffsetY", value);
            return this;
        }

        public Builder setLoginBtnImgId(int value) {
            values.put("LoginBtnImgId", value);
            return this;
        }

        public Builder setAgreementColorId(int value) {
            values.put("AgreementColorId", value);
            return this;
        }

        public Builder setCheckboxImgId(int value) {
            values.put("CheckboxImgId", value);
            return this;
        }

        public Builder setAgreementOffsetY(int value) {
            values.put("AgreementOffsetY", value);
            return this;
        }

        public Builder setSwitchAccColorId(int value) {
            values.put("SwitchAccColorId", value);
            return this;
        }

        public Builder setSwitchAccTextSize(int value) {
            values.put("SwitchAccTextSize", value);
            return this;
        }

        public Builder setSwitchAccOffsetBottomY(int value) {
            values.put("SwitchAccOffsetBottomY", value);
            return this;
        }

        public Builder setSwitchAccHidden(boolean value) {
            values.put("SwitchAccHidden", value);
            return this;
        }

        public Builder setSwitchAccText(String value) {
            values.put("SwitchAccText", value);
            return this;
        }

        public Builder setFadeAnim(boolean value) {
            values.put("FadeAnim", value);
            return this;
        }

        public UiSettings build() {
            return new UiSettings(values);
        }
    }
}
