package net.garravex.equationbuilder;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Holds one saved equation. The text is split at a single '=' into left and right parts. The right
 * part's variables are found twice, by exp4j and by a name regex, so callers can tell when the two
 * disagree.
 * Stored by Room in equations_db, where title and equation are each unique. The derived parts are
 * not stored: Room sets the equation through setEquation, which derives them again.
 */
@Entity(tableName = "equations_db", indices = {@Index(value = "title", unique = true),
        @Index(value = "equation", unique = true)})
public class Equation
{
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id_")
    private long id;
    private String title;
    private String equation;
    private String note;
    // Read by the plain search; getTitleAndEquation always gives the current title and equation.
    private String titleAndEquation;
    @Ignore
    private String leftPart;
    @Ignore
    private String rightPart;

    @Ignore
    private Set<String> variables;
    @Ignore
    private Set<String> altVariables;
    @Ignore
    private boolean conflictVars;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEquation() {
        return equation;
    }

    /**
     * extractParts must run first because extractVariables reads rightPart. The title falls back
     * to the left part only while it is empty, so a title set afterwards wins.
     */
    public void setEquation(String equation) {
        this.equation = equation;

        extractParts();
        extractVariables();

        if(leftPart != null) // The title would be the left part
            if(title == null || title.isEmpty()) // Don't change the title if it already exists
                title = leftPart;
    }

    public String getTitleAndEquation() {
        return title + " " + equation;
    }

    public void setTitleAndEquation(String titleAndEquation) {
        this.titleAndEquation = titleAndEquation;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    private void extractParts()
    {
        leftPart = null;
        rightPart = equation;

        if(equation == null)
            return;

        // Splits only when exactly one '=' appears. "A = w*h" gives left "A" and right "w*h"; "a
        // == b" stays whole as the right part with no left part.
        if((equation.length() - equation.replace("=", "").length()) == 1)
        {
            // -1 keeps an empty right part, as in "A =".
            String[] parts = equation.split("=", -1);

            leftPart = parts[0].trim();
            rightPart = parts[1].trim();
        }
    }

    private void extractVariables()
    {
        Expression expression = new ExpressionBuilder(rightPart)
                .extract(true)
                .build();

        variables = new HashSet<>();

        variables.addAll(expression.getVariableNames());

        // Remove functions as variable names
        String modifiedRightPart = rightPart.replace(" ", "");

        // A temporary list to hold the functions as variables
        ArrayList<String> variablesToRemove = new ArrayList<>();

        for(String variable: variables)
        {
            // Spaces were removed first, so "sin (x)" still counts as a call to sin.
            if(isCalled(variable, modifiedRightPart))
                variablesToRemove.add(variable);
        }

        // Remove the functions
        for(String variableToRemove: variablesToRemove)
            variables.remove(variableToRemove);

        // A name starts with a letter and may go on with letters, digits or underscores, so "x1_b"
        // is one name and "2x" yields "x".
        Pattern pattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

        altVariables = new HashSet<>();

        if(rightPart != null && rightPart.length() != 0)
        {
            Matcher matcher = pattern.matcher(rightPart);

            while(matcher.find())
            {
                if(altVariables.contains(matcher.group()))
                    continue;

                altVariables.add(matcher.group());
            }

            // Remove functions as variable names
            // A temporary list to hold the functions as variables
            variablesToRemove.clear();

            for(String variable: altVariables)
            {
                if(isCalled(variable, modifiedRightPart))
                    variablesToRemove.add(variable);
            }

            // Remove the functions
            for(String variableToRemove: variablesToRemove)
                altVariables.remove(variableToRemove);

            // Set when either set holds a name the other lacks.
            conflictVars = false;

            for (String variable : variables) {
                if (!altVariables.contains(variable)) {
                    conflictVars = true;

                    break;
                }
            }

            if(!conflictVars)
                for (String altVariable : altVariables) {
                    if (!variables.contains(altVariable)) {
                        conflictVars = true;
                        break;
                    }
                }
        }
    }

    /**
     * True where name stands whole before "(", as a function is called. Names are read as the name
     * pattern reads them, so "t" is not called in "sqrt(t)", and "sin" is called in "2sin(x)".
     */
    private static boolean isCalled(String name, String text)
    {
        Matcher matcher = Pattern.compile("[A-Za-z][A-Za-z0-9_]*\\(").matcher(text);

        while(matcher.find())
            if(matcher.group().equals(name + "("))
                return true;

        return false;
    }

    public Set<String> getAltVariables()
    {
        return altVariables;
    }

    public boolean isConflictVars() {
        return conflictVars;
    }

    public Set<String> getVariables() {
        return variables;
    }

    public String getLeftPart() {
        return leftPart;
    }

    public String getRightPart() {
        return rightPart;
    }

    /**
     * Null fields are turned into empty strings on this object itself. That changes equals and
     * hashCode against a copy that still holds null.
     */
    @Override
    public String toString()
    {
        if(title == null)
            title = "";

        if(note == null)
            note =  "";

        if(equation == null)
            equation = "";

        // Replace any field separators (two colons) that are in any of the fields
        String safeTitle = title.replace(Constants.FIELD_SEPARATOR, " ");
        String safeEquation = equation.replace(Constants.FIELD_SEPARATOR, " ");
        String safeNote = note.replace(Constants.FIELD_SEPARATOR, " ");

        // Output is title::equation::note, read back by Constants.stringToEquation. "::" inside a
        // field was replaced by a space above so it is not read as a separator. Title "Area",
        // equation "A = w*h" and no note give "Area::A = w*h::".
        return safeTitle +
                Constants.FIELD_SEPARATOR + safeEquation +
                Constants.FIELD_SEPARATOR + safeNote;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Equation equation1 = (Equation) o;

        // id and the derived parts are ignored, so the same text saved under two ids compares
        // equal.
        return Objects.equals(title, equation1.title) &&
                Objects.equals(equation, equation1.equation) &&
                Objects.equals(note, equation1.note);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(title, equation, note);
    }
}
