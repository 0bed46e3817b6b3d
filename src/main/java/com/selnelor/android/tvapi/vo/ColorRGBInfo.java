/*
 * Holds red, green and blue channel values, each set separately, with no range check and no
 * getters.
 */
package com.selnelor.android.tvapi.vo;

public class ColorRGBInfo
{
        private int red;
        private int green;
        private int blue;

        public void setRed(int red) { this.red = red; }

        public void setGreen(int green) { this.green = green; }

        public void setBlue(int blue) { this.blue = blue; }
}
