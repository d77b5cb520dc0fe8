/**
 * Converts page numbers to upper-case roman numerals for the -R option.
 */
class Roman{
  
  private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
  private static final String[] NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
  
  public static String intToRoman(int num){
    StringBuilder ret = new StringBuilder();
    for (int i = 0;i < VALUES.length;i++){
      while (num >= VALUES[i]){
        ret.append(NUMERALS[i]);
        num -= VALUES[i];
      }
    }
    return ret.toString();
  }
}
