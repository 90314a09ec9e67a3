/*
 * Holds shared strings and codes, and turns equations to and from text. getFormattedEquation
 * places an Equation in the jqMath HTML template, with each variable and the left part braced.
 * stringToEquation reads back one line in the title::equation::note form that Equation.toString
 * writes. getPrecision counts the decimal places needed to show a number with a given count of
 * significant digits.
 */
package net.garravex.equationbuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Constants
{
    public static final String EQUATIONS_FILE = "Equations.txt";
    public static final String HTML_STRING = "<!DOCTYPE html>\n" +
            "<html lang='en' xmlns:m='http://www.w3.org/1998/Math/MathML'>\n" +
            "<head><meta charset='utf-8'>\n" +
            "<link rel='stylesheet' href='http://fonts.googleapis.com/css?family=UnifrakturMaguntia'>\n" +
            "<link rel='stylesheet' href='mathscribe/jqmath-0.4.3.css'>\n" +
            "<script src='mathscribe/jquery-1.4.3.min.js'>\n" +
            "</script><script src='mathscribe/jqmath-etc-0.4.6.min.js' charset='utf-8'>\n" +
            "</script><!-- <script>M.MathPlayer = false; M.trustHtml = true;</script> -->\n" +
            "<title></title>\n" +
            "</head><body style='background-color: #FFFFFF;'><center>$$EQUATION_PLACE_HOLDER$$</center></body></html>\n";
    public static final String SAMPLE_EQUATION = "X = Y + Z";

    public static final String EQUATION_PLACE_HOLDER = "EQUATION_PLACE_HOLDER";
    public static final String TEMP_EQUATION = "tempEquation";
    public static final String EQUATION_ID = "equationId";
    public static final String FULL_EQUATION = "fullEquation";

    public static final String EQUATION_SEPARATOR = "\n";
    /**
     * Separates title, equation and note within one line; Equation.toString turns any "::" inside
     * a field into a space before joining them.
     */
    public static final String FIELD_SEPARATOR = "::";


    public static final int BACKUP_SUCCESS = 1;
    public static final int RESTORE_SUCCESS = 2;
    public static final int BACKUP_ERROR = 3;
    public static final int RESTORE_NOFILEERROR = 4;
    public static final int CREATE_BACKUP_DIR_SUCCESS = 5;
    public static final int CREATE_BACKUP_DIR_FAILED = 6;


    public static final String COMMAND_CREATE_BACKUP_DIR = "createBackupDir";
    public static final String COMMAND_BACKUP = "backupDatabase";
    public static final String COMMAND_RESTORE = "restoreDatabase";


    /**
     * For 123.4 with precision 6, the three integer digits give 6 - 3 = 3 decimal places; zero
     * gives 1.
     */
    public static int getPrecision(double value, int precision)
    {
        if(value == 0)
            return 1;
        else if((int) value > 1)
        {
            int digits = String.valueOf((int) value).length();

            return precision - digits;
        }
        else
        {
            // Counts the multiplications needed to reach 1, then drops one: 0.0042 goes 0.042,
            // 0.42, 4.2, so num is 3, then 2, and precision 6 gives 8. A value from 1 to below 2
            // skips the loop and gives precision - 1, as one integer digit would.
            int num = 0;

            while(value < 1)
            {
                value *= 10;

                num++;
            }

            num--;

            return precision + num;
        }
    }

    public static String getFormattedEquation(Equation equation)
    {
        // Shows multiplication and square roots with their symbols before names are braced.
        String equationString = equation.getEquation().replace("*", "×").
                replace("sqrt", "√");

        // Names are braced within the equation text only, so the page's own markup stays whole.
        // Names that are already braced are skipped, so braces are not nested twice. A name is
        // braced only where it stands whole, not inside a longer name: "x" in "x + x2".
        for(String variable: equation.getVariables())
            if(!equationString.contains("{" + variable + "}"))
                equationString = equationString.replaceAll(wholeName(variable), Matcher.quoteReplacement("{" + variable + "}"));

        if(equation.getLeftPart() != null && !equationString.contains("{" + equation.getLeftPart() + "}"))
            equationString = equationString.replaceAll(wholeName(equation.getLeftPart()), Matcher.quoteReplacement("{" + equation.getLeftPart() + "}"));

        // The template keeps the $$ marks around the placeholder, so the braced text lands between
        // them for the jqMath script the page loads.
        return Constants.HTML_STRING.replace(Constants.EQUATION_PLACE_HOLDER, equationString);
    }

    /**
     * A pattern matching name where no letter, digit or underscore stands next to it.
     */
    static String wholeName(String name)
    {
        return "(?<!\\w)" + Pattern.quote(name) + "(?!\\w)";
    }

    public static Equation stringToEquation(String string)
    {
        if(string == null)
            return null;

        Equation equation = null;

        // String.split drops trailing empty strings, so "T::x=y::" with an empty note yields two
        // fields.
        String[] fields = string.split(Constants.FIELD_SEPARATOR);

        if(fields.length < 2 || fields.length > 3)
            return null;

        equation = new Equation();
        // setEquation runs first and, while no title is set, takes the left part as the title; a
        // non-empty first field then overrides it, so "::F = m*a" gets the title "F".
        equation.setEquation(fields[1]);

        if(fields[0] != null)
        {
            if (!fields[0].isEmpty())
                equation.setTitle(fields[0]);
        }

        if(fields.length > 2)
        {

            if (fields[2] != null)
            {
                if (!fields[2].isEmpty())
                    equation.setNote(fields[2]);
            }
        }

        return equation;
    }
}
