/*
 * Stand-in for exp4j's ExpressionBuilder, written for this app: no served exp4j (0.4.3 to 0.4.8)
 * has extract(boolean), which Equation calls to find the variables of a formula. Only the members
 * the app calls are here. It takes the place of the library's class of the same name; parsing and
 * evaluation are handed on to the served exp4j 0.4.8 (its ShuntingYard and Expression).
 */
package net.objecthunter.exp4j;

import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.function.Functions;
import net.objecthunter.exp4j.operator.Operator;
import net.objecthunter.exp4j.shuntingyard.ShuntingYard;
import net.objecthunter.exp4j.tokenizer.UnknownFunctionOrVariableException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExpressionBuilder {

    private final String expression;
    private final Set<String> variableNames = new HashSet<>();
    private boolean extract;

    public ExpressionBuilder(String expression) {
        if (expression == null || expression.trim().isEmpty())
            throw new IllegalArgumentException("Expression can not be empty");
        this.expression = expression;
    }

    /**
     * With true, build() takes each name it does not know as a variable instead of failing, so the
     * built expression's getVariableNames() lists the formula's variables.
     */
    public ExpressionBuilder extract(boolean extract) {
        this.extract = extract;
        return this;
    }

    public ExpressionBuilder variables(Set<String> variableNames) {
        this.variableNames.addAll(variableNames);
        return this;
    }

    public Expression build() {
        Set<String> names = new HashSet<>(variableNames);
        // exp4j's built-in constants, which Expression gives their values.
        Collections.addAll(names, "pi", "π", "e", "φ");
        for (String name : names)
            if (Functions.getBuiltinFunction(name) != null)
                throw new IllegalArgumentException("A variable can not have the same name as a function [" + name + "]");

        Map<String, Function> functions = Collections.emptyMap();
        Map<String, Operator> operators = Collections.emptyMap();
        while (true) {
            try {
                return new Expression(ShuntingYard.convertToRPN(expression, functions, operators, names, true),
                        functions.keySet());
            } catch (UnknownFunctionOrVariableException e) {
                // The unknown name becomes a variable and the formula is read again.
                if (!extract || !names.add(e.getToken()))
                    throw e;
            }
        }
    }
}
