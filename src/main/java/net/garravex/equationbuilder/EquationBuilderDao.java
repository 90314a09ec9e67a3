package net.garravex.equationbuilder;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Room data access for the equations_db table.
 */
@Dao
public interface EquationBuilderDao {
    @Insert
    long insertEquation(Equation equation);

    @Insert
    void insertEquations(List<Equation> equations);

    @Update
    void updateEquation(Equation equation);

    @Delete
    void deleteEquation(Equation equation);

    @Query("SELECT * FROM equations_db WHERE id_ = :id")
    Equation getEquation(long id);
    @Query("SELECT * FROM equations_db ORDER BY title ASC")
    List<Equation> getEquations();

    @Query("DELETE FROM equations_db")
    void deleteAll();


    /**
     * The column is uppercased, so the caller must pass an uppercase LIKE pattern with its own
     * wildcards, for example "%SIN%".
     */
    @Query("SELECT * FROM equations_db WHERE UPPER(titleAndEquation) LIKE :value ORDER BY title ASC")
    List<Equation> getEquations(String value);

    @Query("SELECT * FROM equations_db WHERE UPPER(title) LIKE :title ORDER BY title ASC")
    List<Equation> getEquationsByTitle(String title);

    @Query("SELECT * FROM equations_db WHERE UPPER(equation) LIKE :equation ORDER BY title ASC")
    List<Equation> getEquationsByEquation(String equation);

    @Query("SELECT * FROM equations_db WHERE UPPER(note) LIKE :note ORDER BY title ASC")
    List<Equation> getEquationsByNote(String note);

    /**
     * The same value must match both columns, so a row appears only if equation and note both
     * match.
     */
    @Query("SELECT * FROM equations_db WHERE UPPER(equation) LIKE :value AND UPPER(note) LIKE :value ORDER BY title ASC")
    List<Equation> getEquationsByEquationAndNote(String value);

    @Query("SELECT * FROM equations_db WHERE UPPER(title) LIKE :value AND UPPER (note) LIKE :value ORDER BY title ASC")
    List<Equation> getEquationsByTitleAndNote(String value);

    /**
     * The combined column holds the title and the equation, so a match in either is found. The note
     * is not searched.
     */
    @Query("SELECT * FROM equations_db WHERE UPPER(titleAndEquation) LIKE :value ORDER BY title ASC")
    List<Equation> getEquationsByTitleAndEquation(String value);


}
