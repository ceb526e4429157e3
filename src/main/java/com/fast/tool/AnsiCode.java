/*
 * Builds ANSI terminal escape strings for cursor movement, clearing, text styles and colours, plus
 * a plain-text progress bar. Each piece implements Render, whose toString is the code itself, so a
 * value can be concatenated into output or used through render to prefix text. Controller produces
 * ESC [ n letter commands. Formater subclasses keep an int and turn it into a string through
 * format when printed. main is a demo that runs until the process is stopped.
 */
package com.fast.tool;

import java.util.Arrays;

public class AnsiCode {
    /**
     * Octal 33 is the ESC character, and every sequence here starts with it followed by '['.
     */
    private static final String Head = "\33";
    public enum Direction {
        /**
         * These letters are the cursor-move finals: A up, B down, C right, D left, each moving by
         * the Controller's count.
         */
        Up('A'), Down('B'), Left('D'), Right('C');

        char value;

        Direction(char v) {
            value = v;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public interface Render {
        default String render(String str) {
            // No reset code is appended, so the style stays in effect for all later output until
            // another code changes it.
            return toString() + str;
        }
    }

    /**
     * SGR parameters: 1 is bold, 4 underline, 7 swaps foreground and background.
     */
    public static Style Bold = new Style(1);
    public static Style Underline = new Style(4);
    public static Style Inverse = new Style(7);

    public enum ClearMode {
        ToBegin, ToEnd, All
    }

    /**
     * type goes unchanged to the erase-in-display command J: 0 clears to the end, 1 to the start,
     * 2 the whole screen.
     */
    public static Controller clearScreen(int type) {
        return new Controller(type, 'J');
    }

    public static Controller clearLine(ClearMode mode) {
        // Erase-line parameters: 0 clears to the end, 1 to the beginning, 2 the whole line.
        return new Controller(mode == ClearMode.ToEnd ? 0 : mode == ClearMode.ToBegin ? 1 : 2, 'K');
    }

    public static Render Save = new Render() {

        @Override
        public String toString() {
            // CSI s saves the cursor position, and Load's CSI u restores it.
            return "\33[s";
        }
    };
    public static Render Load = new Render() {

        @Override
        public String toString() {
            return "\33[u";
        }
    };

    public static class Controller implements Render {
        private int value;
        private char direction;

        public Controller(int value, char direction) {
            this.value = value;
            this.direction = direction;
        }

        public Controller(int value, Direction direction) {
            this.value = value;
            this.direction = direction.value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Example: move(3, Direction.Up) renders ESC[3A.
            return Head + "[" + value + direction;
        }
    }

    public static Controller move(int value, Direction direction) {
        return new Controller(value, direction);
    }


    /**
     * Takes the raw erase-line parameter that the ClearMode overload maps to; main passes 2 to
     * wipe the whole line.
     */
    public static Controller clearLine(int mode) {
        return new Controller(mode, 'K');
    }

    public static abstract class Formater implements Render {
        private int value;

        public Formater(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Each subclass's toString passes the stored value in here; Formater itself leaves
         * toString to its subclasses.
         */
        abstract String format(int value);
    }

    public static class Style extends Formater {
        public Style(int value) {
            super(value);
        }

        @Override
        String format(int value) {
            return Head + "[" + value + "m";
        }

        @Override
        public String toString() {
            return format(getValue());
        }
    }


    public static class Progress extends Formater {
        private char startChar;
        private char valueChar;
        private char endChar;
        private int max;

        public Progress(int value, int max) {
            this(value, max, '#', '[', ']');
        }

        public Progress(int value, int max, char valueChar, char startChar, char endChar) {
            super(value);
            this.max = max;
            this.valueChar = valueChar;
            this.startChar = startChar;
            this.endChar = endChar;
        }

        @Override
        String format(int value) {
            // Fills value marks and then max minus value spaces, so Progress(3, 5) gives "[###
            // ]". A value above max or below zero gives a negative array size and throws
            // NegativeArraySizeException.
            char[] values = new char[value];
            char[] empty = new char[max - value];
            Arrays.fill(values, valueChar);
            Arrays.fill(empty, ' ');
            return startChar + new String(values) + new String(empty) + endChar;
        }

        @Override
        public String toString() {
            return format(getValue());
        }
    }


    public abstract static class Color extends Formater {
        public Color(int value) {
            super(value);
        }

        @Override
        public String toString() {
            return format(getValue());
        }

        @Override
        abstract String format(int value);
    }

    public static class EightColor extends Color implements Render {
        public EightColor(int value) {
            super(value);
        }

        @Override
        String format(int value) {
            return Head + "[" + value + "m";
        }
    }

    public static class SixteenColor extends Color implements Render {
        public SixteenColor(int value) {
            super(value);
        }

        @Override
        String format(int value) {
            // The added ;1 sets bold, which many terminals show as the bright variant; color16(31)
            // gives ESC[31;1m.
            return Head + "[" + value + ";1m";
        }
    }

    public static class FullColor extends Color implements Render {
        public FullColor(int value) {
            super(value);
        }

        @Override
        String format(int value) {
            // 38;5;n picks foreground colour n, from 0 to 255, in the 256-colour palette.
            return Head + "[38;5;" + value + "m";
        }
    }


    public static Color color8(int color) {
        return new EightColor(color);
    }

    public static String color8(int color, String text) {
        return color8(color) + text;
    }

    public static Color color16(int color) {
        return new SixteenColor(color);
    }

    public static String color16(int color, String text) {
        return color16(color) + text;
    }

    public static Color color256(int color) {
        return new FullColor(color);
    }

    public static String color256(int color, String text) {
        return color256(color) + text;
    }


    /**
     * Hex 0x1E to 0x25 are 30 to 37, the SGR foreground colours.
     */
    public final static Color F_Black = color8(0x1E);
    public final static Color F_RED = color8(0x1F);
    public final static Color F_GREEN = color8(0x20);
    public final static Color F_YELLOW = color8(0x21);
    public final static Color F_BLUE = color8(0x22);
    public final static Color F_PURPLE = color8(0x23);
    public final static Color F_CYAN = color8(0x24);
    public final static Color F_WEITE = color8(0x25);

    /**
     * Hex 0x28 to 0x2F are 40 to 47, the SGR background colours.
     */
    public final static Color B_Black = color8(0x28);
    public final static Color B_RED = color8(0x29);
    public final static Color B_GREEN = color8(0x2A);
    public final static Color B_YELLOW = color8(0x2B);
    public final static Color B_BLUE = color8(0x2C);
    public final static Color B_PURPLE = color8(0x2D);
    public final static Color B_CYAN = color8(0x2E);
    public final static Color B_WEITE = color8(0x2F);

    /**
     * This nested class shares its name with the static Style field Bold, which Java keeps apart;
     * both render ESC[1m.
     */
    static final class Bold implements Render {

        @Override
        public String toString() {
            return "\33[1m";
        }
    }

    static final class U implements Render {
        @Override
        public String toString() {
            return "\33[4m";
        }
    }

    static final class Orgin implements Render {
        @Override
        public String toString() {
            return "\33[2;37;0m";
        }
    }

    public final static Render BOLD = new Bold();
    public final static Render U = new U();
    public final static Render ORGIN = new Orgin();


    public static void main(String... args) throws InterruptedException {

        System.out.println(color8(0x20, "ddddddddddd") + color8(0x21, "ddddddddddd"));

        // i runs from 0 to 10 and wraps, so the bar never passes its max of 10, and the loop never
        // ends.
        for(int i = 0;;i++) {
            if (i > 10) i = 0;
            // Erases the whole line before each bar is printed once a second; print adds no
            // newline.
            System.out.print(clearLine(2));
            System.out.print( new Progress(i, 10) + "");
            Thread.sleep(1000);
        }
    }

}
