/*
 * Decodes HTML character references in a string and squeezes every run of spaces, tabs, carriage
 * returns and line feeds to one space, in a single left-to-right pass of a state machine in
 * decodeEntities. The names amp, lt, gt, apos, quot and nbsp are recognised, as are numeric
 * references in decimal, in hex after 'x' and in octal after 'o'; any other text after '&' is
 * copied as written. Apart from that, the class only holds a byte array given to its constructor,
 * and the static decoder shares no state with it.
 */
package unnamed;



public class HtmlEntityCodec {

    /**
     * Set only by the byte-array constructor; getData returns this same reference, and
     * decodeEntities never reads it.
     */
    byte[] data;

    public HtmlEntityCodec() {
    }


    /**
     * Null input gives null. The states are: 0 copies text, 1 follows '&', 2 follows "&#", 3 reads
     * hex digits, 4 decimal, 5 octal, and 6 skips the rest of a whitespace run. For example "a
     * \n\t b" gives "a b" and "&lt;B&GT;" gives "<B>".
     */
    public static String decodeEntities(String s)
    {

        if( s == null ) return null;
        int state=0;
        StringBuffer buff = new StringBuffer();
        int num = 0;
        int numDigits = 0;
        char[] chars = s.toCharArray();
        for( int i=0; i< chars.length; i++ )
        {

            switch( state )
            {
                case 0:
                    switch( chars[i] )
                    {
                        case '&': state = 1; continue;
                        case '\n':
                        case '\r':
                        case '\t':
                        case ' ':
                            // Each of the four whitespace characters becomes one space, and state
                            // 6 then drops the rest of the run, so leading and trailing runs also
                            // shrink to one space.
                            buff.append(' ');
                            state = 6;
                            continue;
                        default : buff.append(chars[i]); continue;

                    }
                case 1:
                    if( chars[i] == '#' ) { state = 2; num = 0; numDigits = 0; continue; }
                    // Names match without regard to case and need the closing ';'. On a match, i
                    // skips the name so that the loop's i++ lands just after the ';'. nbsp gives
                    // an ordinary space.
                    if( i+4 <= chars.length && (chars[i]=='a' || chars[i]=='A') && (chars[i+1]=='m' || chars[i+1]=='M') && (chars[i+2]=='p' || chars[i+2]=='P') && chars[i+3]==';')
                    {
                        buff.append("&");
                        i+=3;
                    }
                    else if( i+3 <= chars.length && (chars[i]=='l' || chars[i]=='L') && (chars[i+1]=='t' || chars[i+1]=='T') && chars[i+2]==';')
                    {
                        buff.append("<");
                        i+=2;
                    }
                    else if( i+3 <= chars.length && (chars[i]=='g' || chars[i]=='G') && (chars[i+1]=='t' || chars[i+1]=='T') && chars[i+2]==';')
                    {
                        buff.append(">");
                        i+=2;
                    }
                    else if( i+5 <= chars.length && (chars[i]=='a' || chars[i]=='A') && (chars[i+1]=='p' || chars[i+1]=='P') && (chars[i+2]=='o' || chars[i+2]=='O') && (chars[i+3]=='s' || chars[i+3]=='S') && chars[i+4]==';')
                    {
                        buff.append("'");
                        i+=4;
                    }
                    else if( i+5 <= chars.length && (chars[i]=='q' || chars[i]=='Q') && (chars[i+1]=='u' || chars[i+1]=='U') && (chars[i+2]=='o' || chars[i+2]=='O') && (chars[i+3]=='t' || chars[i+3]=='T') && chars[i+4]==';')
                    {
                        buff.append("\"");
                        i+=4;
                    }
                    else if( i+5 <= chars.length && (chars[i]=='n' || chars[i]=='N') && (chars[i+1]=='b' || chars[i+1]=='B') && (chars[i+2]=='s' || chars[i+2]=='S') && (chars[i+3]=='p' || chars[i+3]=='P') && chars[i+4]==';')
                    {
                        buff.append(" ");
                        i+=4;
                    }
                    else
                    {
                        // chars[i-1] is always the '&' that led here, so both characters are
                        // copied and the rest is read as plain text; "&copy;" comes out unchanged.
                        buff.append(chars[i-1]);
                        buff.append(chars[i]);
                    }
                    state = 0;
                    continue;



                case 2:
                    // 'x' picks hex and 'o' picks octal. Any other non-digit is consumed without
                    // output while staying in this state, and the first digit switches to decimal
                    // with i-- so that state 4 reads it again.
                    if( chars[i] == 'x' || chars[i] == 'X') { state = 3; continue; }
                    if( chars[i] == 'o' || chars[i] == 'O') { state = 5; continue; }
                    if( chars[i] > '9' || chars[i] < '0' ) continue;
                    state = 4;
                    i--;
                    continue;

                case 3:
                    // At most 4 hex digits are taken. A fifth digit fails the count, is copied as
                    // text and ends the reference. "&#x4a;" gives 'J'.
                    if( chars[i] <= '9' && chars[i] >= '0' && numDigits++ < 4 ) { num = (num << 4) + (chars[i] - '0'); continue; }
                    if( chars[i] <= 'F' && chars[i] >= 'A' && numDigits++ < 4 ) { num = (num << 4) + (chars[i] - 'A' + 10); continue; }
                    if( chars[i] <= 'f' && chars[i] >= 'a' && numDigits++ < 4 ) { num = (num << 4) + (chars[i] - 'a' + 10); continue; }
                    // Any character other than a counted digit or ';' ends the reference: that
                    // character is copied and the digits read so far are discarded, so "&#x41z"
                    // gives "z".
                    if( chars[i] == ';' )
                    {
                        // Values above 0xFFFF are dropped, since one char cannot hold them. For
                        // example, "&#x41;" gives 'A'.
                        if( num > '\u007f' )
                        {
                            if (num <= 0xFFFF)

                                buff.append((char) num);
                        }
                        else
                            buff.append((char)num);
                    }
                    else
                        buff.append(chars[i]);
                    state = 0;
                    continue;

                case 4:
                    // Up to 5 decimal digits are used. "&#65;" gives 'A', and "&#70000;" is
                    // dropped because it is above 0xFFFF.
                    if( chars[i] <= '9' && chars[i] >= '0' && numDigits++ < 5 ) { num = (num * 10) + (chars[i] - '0'); continue; }
                    if( chars[i] == ';' )
                    {
                        if( num > '\u007f' )
                        {
                            if (num <= 0xFFFF)
                                buff.append((char) num);
                        }
                        else
                            buff.append((char)num);
                    }
                    else
                        buff.append(chars[i]);
                    state = 0;
                    continue;
                case 5:
                    // Octal takes at most 8 digits from 0 to 7, so "&#o101;" gives 'A'; an 8 or a
                    // 9 ends the reference like any other character.
                    if( chars[i] <= '7' && chars[i] >= '0' && numDigits++ < 8 ) { num = (num << 3) + (chars[i] - '0'); continue; }
                    if( chars[i] == ';' )
                    {
                        if( num > '\u007f' )
                        {
                            if (num <= 0xFFFF)
                                buff.append((char) num);
                        }
                        else
                            buff.append((char)num);
                    }
                    else
                        buff.append(chars[i]);
                    state = 0;
                    continue;
                case 6:
                    // The first character that is not whitespace returns to state 0 with i--, so
                    // it is handled there and an '&' right after a space still starts a reference.
                    if (chars[i] != ' ' && chars[i] != '\r' && chars[i] != '\n' && chars[i] != '\t') {
                        state = 0;
                        i--;
                        continue;
                    } else {
                        continue;
                    }
            }

        }


        return buff.toString();
    }


    public HtmlEntityCodec(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

}
