/*
 * Stores RGB values in a 20-row by 32-column grid indexed [Vnum][Hnum], creating each cell on
 * first write; indices outside the grid throw.
 */
package com.selnelor.android.tvapi.vo;

public class EuropeColorRGBInfo
{
        private ColorRGBInfo[][] RGB = new ColorRGBInfo[20][32];
        
        public void setEuropeColorInfo(int Hnum, int Vnum,int Red, int Green, int Blue)
        {
            if (RGB[Vnum][Hnum] == null)
                RGB[Vnum][Hnum] = new ColorRGBInfo();
            RGB[Vnum][Hnum].setRed(Red);
            RGB[Vnum][Hnum].setGreen(Green);
            RGB[Vnum][Hnum].setBlue(Blue);
        }
}
