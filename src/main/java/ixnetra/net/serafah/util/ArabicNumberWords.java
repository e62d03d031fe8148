/*
 * Spells a whole number as Arabic words, for values from 0 to 999,999,999,999, since only twelve
 * padded digits are split. toArabicWords cuts the number into billions, millions, thousands and
 * units groups of three digits. It spells each group with convertBelowThousand, adds the scale
 * word, and joins the non-empty parts with و.
 */
package ixnetra.net.serafah.util;

import java.text.DecimalFormat;

public class ArabicNumberWords {

    /**
     * Indexed by the tens digit. Only digits 2 to 9 are read, because values below 20 come from
     * unitWords.
     */
    private static final String[] tensWords = {
            "", " عشرة", " عشرين", " ثلاثين", " اربعين", " خمسين",
            " ستين", " سبعون", " ثمانون", " تسعين"
    };

    /**
     * Words for 0 to 19; index 0 is empty so an absent part adds nothing. Also supplies the
     * hundreds digit word for 3 to 9.
     */
    private static final String[] unitWords = {
            "",
            " واحد",
            " اثنين",
            " ثلاثة",
            " اربعة",
            " خمسة",
            " ستة",
            " سبعة",
            " ثمانية",
            " تسعة",
            " عشرة",
            " احدى عشر",
            " اثنى عشر",
            " ثلاثة عشر",
            " اربعة عشر",
            " خمسة عشر",
            " ستة عشر",
            " سبعة عشر",
            " ثمانية عشر",
            " تسعة عشر"
    };

    /**
     * Spells 0 to 999, and 0 gives an empty string. Below 20, the last two digits come straight
     * from unitWords; from 20 up, they are the unit word, و, then the tens word. The hundreds
     * digit then prefixes مائة, مائتين, or its digit word plus مائة. Example: 345 gives five و
     * forty, then hundreds digit 3 puts three مائة و in front.
     */
    private static String convertBelowThousand(int number) {
        String result;

        if (number % 100 < 20) {
            result = unitWords[number % 100];
            number /= 100;
        } else {
            result = unitWords[number % 10];
            if (!result.equals("")) {
                result += " و " + tensWords[(number / 10) % 10];
            } else {
                result += tensWords[(number / 10) % 10];
            }
            number /= 100;
        }

        if (number == 0) {
            return result;
        } else if (number == 1) {
            if (!result.equals("")) {
                return " مائة و " + result;
            } else {
                return " مائة" + result;
            }
        } else if (number == 2) {
            if (!result.equals("")) {
                return " مائتين و " + result;
            } else {
                return " مائتين" + result;
            }
        } else {
            if (!result.equals("")) {
                return unitWords[number] + " مائة و " + result;
            } else {
                return unitWords[number] + " مائة" + result;
            }
        }

    }

    public static String toArabicWords(long n) {
        String tradBillion, upToMillions, billion;
        String millions, thousands,
                upToThousands, hundreds;

        // Zero is returned early because every group would otherwise spell as empty.
        if (n == 0) {
            return "صفر";
        }
        String snumber = Long.toString(n);

        // pad with leading zeros to twelve digits, split into groups of three
        DecimalFormat formatter = new DecimalFormat("000000000000");
        // Example: 1,002,003 becomes 000001002003, giving groups 0, 1, 2 and 3.
        String snumber12 = formatter.format(n);

        int billionsGroup = Integer.parseInt(snumber12.substring(0, 3));
        int millionsGroup = Integer.parseInt(snumber12.substring(3, 6));
        int thousandsGroup = Integer.parseInt(snumber12.substring(6, 9));
        int hundredsGroup = Integer.parseInt(snumber12.substring(9, 12));

        switch (billionsGroup) {
            case 0:
                billion = "";
                break;
            case 1:
                billion = convertBelowThousand(billionsGroup) + " مليار ";
                break;
            default:
                billion = convertBelowThousand(billionsGroup) + " مليار ";
        }
        tradBillion = billion;

        switch (millionsGroup) {
            case 0:
                millions = "";
                break;
            case 1:
                millions = convertBelowThousand(millionsGroup) + " مليون ";
                break;
            default:
                millions = convertBelowThousand(millionsGroup) + " مليون ";
        }

        // و goes only between two non-empty parts, so skipped or leading groups add no stray
        // conjunction. The same rule joins thousands and hundreds below.
        if (millions.equals("") || tradBillion.equals("")) {
            upToMillions = tradBillion + millions;
        } else {
            upToMillions = tradBillion + " و " + millions;

        }

        // One and two thousand use fixed words instead of a spelled count.
        switch (thousandsGroup) {
            case 0:
                thousands = "";
                break;
            case 1:
                thousands = "ألف ";
                break;
            case 2:
                thousands = "الفين ";
                break;
            default:
                thousands = convertBelowThousand(thousandsGroup) + " ألف ";
        }

        if (thousands.equals("") || upToMillions.equals("")) {
            upToThousands = upToMillions + thousands;
        } else {
            upToThousands = upToMillions + " و " + thousands;
        }

        // Continuing 1,002,003: millions gives one plus مليون, thousands group 2 gives الفين, and
        // the last group gives three, all joined with و.
        hundreds = convertBelowThousand(hundredsGroup);
        if (hundreds.equals("") || upToThousands.equals("")) {
            snumber = upToThousands + hundreds;
        } else {
            snumber = upToThousands + " و " + hundreds;
        }

        return snumber;
    }
}
