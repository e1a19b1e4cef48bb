package bd.quantum.meditation.utils;

public class MeditationUtils {

    /**
     * Replaces each ASCII digit with the Bangla digit of the same value; other characters stay.
     */
    public static String getBanglaNumber(String number) {
        StringBuilder builder = new StringBuilder(number.length());
        for (char c : number.toCharArray()) {
            builder.append(c >= '0' && c <= '9' ? (char) ('\u09E6' + (c - '0')) : c);
        }
        return builder.toString();
    }
}
