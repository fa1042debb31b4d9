import java.util.Vector;

/**
 * Pomozne funkcije
 */
class Func {

    /**
     * Razdeli niz po locilu, prazni deli ostanejo
     * @param s Niz
     * @param delimiter Locilo
     * @return Deli niza
     */
    static String[] split(String s, String delimiter) {
        Vector deli = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(delimiter, start)) != -1) {
            deli.addElement(s.substring(start, end));
            start = end + delimiter.length();
        }
        deli.addElement(s.substring(start));

        String[] dat = new String[deli.size()];
        deli.copyInto(dat);
        return dat;
    }
}
