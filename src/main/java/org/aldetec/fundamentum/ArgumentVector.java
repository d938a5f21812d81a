package org.aldetec.fundamentum;

import java.awt.GraphicsEnvironment;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Argument vector base.
 */
public abstract class ArgumentVector implements Runnable {
    private final String ProgramName = getClass().getAnnotation(Name.class) != null ? getClass().getAnnotation(Name.class).value() : getClass().getName();
    private final String ProgramDescription = getClass().getAnnotation(Description.class) != null ? getClass().getAnnotation(Description.class).value() : null;
    private final String ProgramCopyright = getClass().getAnnotation(Copyright.class) != null ? getClass().getAnnotation(Copyright.class).value() : null;

    private final ArrayList<Element<Field>> Parameters = new ArrayList<>();
    private final ArrayList<Element<Method>> Commands = new ArrayList<>();
    private final String[] RawArgumentVector;

    /**
     * Argument vector base.
     *
     * @param RawArgumentVector The raw argument vector to process.
     * @throws IllegalArgumentException
     */
    public ArgumentVector(String[] RawArgumentVector) throws IllegalArgumentException {
        this.RawArgumentVector = RawArgumentVector;
        // Only fields and methods declared directly on the concrete subclass are scanned, not
        // those of its superclasses. Reflection gives no guaranteed order, and that order also
        // sets the order of help output.
        for (Field RawField : getClass().getDeclaredFields()) if (RawField.getAnnotation(Parameter.class) != null) addParameter(RawField);
        for (Method RawMethod : getClass().getDeclaredMethods()) if (RawMethod.getAnnotation(Command.class) != null) addCommand(RawMethod);
    }

    /**
     * Formats a handle, turning Camel Case into lowercase words separated by hyphens.
     *
     * @param Handle The handle to format.
     * @return The resulting handle.
     */
    private static String formatHandle(String Handle) {
        // Inserts a hyphen before every uppercase letter that has a preceding character, then
        // lowercases: "maxRetryCount" becomes "max-retry-count" and "Verbose" becomes "verbose".
        return Handle.replaceAll("(.)([A-Z])", "$1-$2").toLowerCase();
    }

    /**
     * Adds a parameter to the argument vector.
     *
     * @param Parameter The parameter to add.
     * @throws IllegalArgumentException
     */
    private void addParameter(Field Parameter) throws IllegalArgumentException {
        if (getType(Parameter) == Type.INVALID)
            throw new IllegalArgumentException("Invalid parameter '" + Parameter.getName() + "': Type is invalid!");
        // Names and aliases must be unique across parameters. A clash throws and aborts
        // construction of the whole vector.
        for (Element<Field> AvailableParameter : Parameters)
            if (AvailableParameter.Name.equals(formatHandle(Parameter.getName())) || (Parameter.getAnnotation(Alias.class) != null && formatHandle(Parameter.getAnnotation(Alias.class).value()).substring(0, 1).equals(AvailableParameter.Alias)))
                throw new IllegalArgumentException("The parameter '" + AvailableParameter.Name + "' already exists!");
        // Parameter aliases keep only the first character of the formatted alias, e.g. "Output"
        // becomes "o", because short options are read one character at a time.
        Parameters.add(new Element<>(formatHandle(Parameter.getName()),
                Parameter.getAnnotation(Alias.class) != null ? formatHandle(Parameter.getAnnotation(Alias.class).value()).substring(0, 1) : null,
                Parameter.getAnnotation(Description.class) != null ? Parameter.getAnnotation(Description.class).value() : null,
                Parameter));
    }

    /**
     * Adds a command to the argument vector.
     *
     * @param Command The command to add.
     * @throws IllegalArgumentException
     */
    private void addCommand(Method Command) throws IllegalArgumentException {
        for (java.lang.reflect.Parameter CommandParameter : Command.getParameters()) if (getType(CommandParameter.getType()) == Type.INVALID)
            throw new IllegalArgumentException("Invalid command '" + Command.getName() + "': The parameter '" + CommandParameter.getName() + "' is invalid!");
        for (Element<Method> AvailableCommand : Commands)
            if (AvailableCommand.Name.equals(formatHandle(Command.getName())) || (Command.getAnnotation(Alias.class) != null && formatHandle(Command.getAnnotation(Alias.class).value()).equals(AvailableCommand.Alias)))
                throw new IllegalArgumentException("The command '" + AvailableCommand.Name + "' already exists!");
        // Command aliases keep the whole formatted alias, unlike parameter aliases.
        Commands.add(new Element<>(formatHandle(Command.getName()),
                Command.getAnnotation(Alias.class) != null ? formatHandle(Command.getAnnotation(Alias.class).value()) : null,
                Command.getAnnotation(Description.class) != null ? Command.getAnnotation(Description.class).value() : null,
                Command));
    }

    /**
     * Extracts the type from a class.
     *
     * @param TypeClass The class to extract the type.
     * @return The type.
     */
    private Type getType(Class TypeClass) {
        // Matching is by wrapper class name only, so primitive types such as int or boolean on
        // command method parameters give INVALID, and addCommand rejects them.
        if (TypeClass != null && TypeClass.getName().equals(Boolean.class.getName())) return Type.BOOLEAN;
        else if (TypeClass != null && TypeClass.getName().equals(String.class.getName())) return Type.STRING;
        else if (TypeClass != null && TypeClass.getName().equals(Long.class.getName())) return Type.LONG;
        else if (TypeClass != null && TypeClass.getName().equals(Integer.class.getName())) return Type.INTEGER;
        else if (TypeClass != null && TypeClass.getName().equals(Short.class.getName())) return Type.SHORT;
        else if (TypeClass != null && TypeClass.getName().equals(Byte.class.getName())) return Type.BYTE;
        else if (TypeClass != null && TypeClass.getName().equals(Double.class.getName())) return Type.DOUBLE;
        else if (TypeClass != null && TypeClass.getName().equals(Float.class.getName())) return Type.FLOAT;
        return Type.INVALID;
    }

    /**
     * Extracts the type from a field.
     *
     * @param FieldObject The field to extract the type.
     * @return The type.
     */
    private Type getType(Field FieldObject) {
        try {
            // This runs from the base constructor, before subclass field initializers have run, so
            // Value is normally null and the declared type decides. During run() the current
            // value's class decides instead. Primitive fields come back boxed, so an int field
            // reads as Integer. A field this class cannot read yields INVALID.
            Object Value = FieldObject.get(this);
            return getType(Value != null ? Value.getClass() : FieldObject.getType());
        } catch (IllegalAccessException Error) {
            return Type.INVALID;
        }
    }

    /**
     * Casts a string to an object.
     *
     * @param ObjectType The object type.
     * @param Value      The value to cast.
     * @return The object containing the cast value.
     * @throws IllegalArgumentException
     */
    private Object castFromString(Type ObjectType, String Value) throws IllegalArgumentException {
        try {
            switch (ObjectType) {
                case BOOLEAN -> {
                    // Any text other than "true", in any case, gives false rather than an error.
                    return Boolean.valueOf(Value);
                }
                case LONG -> {
                    return Long.valueOf(Value);
                }
                case INTEGER -> {
                    return Integer.valueOf(Value);
                }
                case SHORT -> {
                    return Short.valueOf(Value);
                }
                case BYTE -> {
                    return Byte.valueOf(Value);
                }
                case DOUBLE -> {
                    return Double.valueOf(Value);
                }
                case FLOAT -> {
                    return Float.valueOf(Value);
                }
                case STRING -> {
                    return Value;
                }
                default -> throw new IllegalArgumentException("Object type is invalid!");
            }
        } catch (NumberFormatException Error) {
            // Wrapping makes the message the cause's toString, e.g.
            // "java.lang.NumberFormatException: For input string: "abc"". Out-of-range values such
            // as "300" for BYTE also fail here.
            throw new IllegalArgumentException(Error);
        }
    }

    /**
     * Obtains a parameter from the name.
     *
     * @param Name The name of the parameter to obtain.
     * @return The parameter obtained or null if the parameter doesn't exists.
     */
    private Element<Field> getParameter(String Name) {
        for (Element<Field> Parameter : Parameters) if (Parameter.Name.equals(Name)) return Parameter;
        return null;
    }

    /**
     * Obtains a parameter from the alias.
     *
     * @param Alias The alias of the parameter to obtain.
     * @return The parameter obtained or null if the parameter doesn't exists.
     */
    private Element<Field> getParameterAlias(String Alias) {
        for (Element<Field> Parameter : Parameters) if (Parameter.Alias != null && Parameter.Alias.equals(Alias)) return Parameter;
        return null;
    }

    /**
     * Obtains a command from the name.
     *
     * @param Name The name of the command to obtain.
     * @return The command obtained or null if the command doesn't exists.
     */
    private Element<Method> getCommand(String Name) {
        for (Element<Method> Command : Commands) if (Command.Name.equals(Name)) return Command;
        return null;
    }

    /**
     * Obtains a command from the alias.
     *
     * @param Alias The alias of the command to obtain.
     * @return The command obtained or null if the command doesn't exists.
     */
    private Element<Method> getCommandAlias(String Alias) {
        for (Element<Method> Command : Commands) if (Command.Alias != null && Command.Alias.equals(Alias)) return Command;
        return null;
    }

    /**
     * Checks if a parameter exists.
     *
     * @param Name The name of the parameter to check.
     * @return true if exists, false if it doesn't.
     */
    private boolean parameterExists(String Name) {
        return getParameter(Name) != null;
    }

    /**
     * Checks if a parameter's alias exists.
     *
     * @param Alias The alias of the parameter to check.
     * @return true if exists, false if it doesn't.
     */
    private boolean parameterAliasExists(String Alias) {
        return getParameterAlias(Alias) != null;
    }

    /**
     * Checks if a command exists.
     *
     * @param Name The name of the command to check.
     * @return true if exists, false if it doesn't.
     */
    private boolean commandExists(String Name) {
        return getCommand(Name) != null;
    }

    /**
     * Checks if a command's alias exists.
     *
     * @param Alias The alias of the command to check.
     * @return true if exists, false if it doesn't.
     */
    private boolean commandAliasExists(String Alias) {
        return getCommandAlias(Alias) != null;
    }

    /**
     * Method run when it's time to start processing the argument vector.
     */
    @Override
    public void run() {
        // An empty vector shows help instead of parsing. By default noArgumentHandler ends the
        // process.
        if (RawArgumentVector.length == 0) noArgumentHandler();
        else {
            try {
                Element<Method> Command = null;
                ArrayList<Object> CommandParameters = new ArrayList<>();
                Class[] CommandParameterTypes = new Class[0];
                for (int Index = 0; Index < RawArgumentVector.length; Index++) {
                    // The "--" test must stay before the "-" test, since every long option also
                    // starts with "-".
                    if (RawArgumentVector[Index].startsWith("--")) {
                        // An unknown long option is reported with code -1. The default
                        // errorHandler exits, so parsing stops there.
                        if (parameterExists(RawArgumentVector[Index].replaceFirst("--", ""))) {
                            Element<Field> Parameter = getParameter(RawArgumentVector[Index].replaceFirst("--", ""));
                            // Boolean options are flags: their presence sets true and takes no
                            // value, so they cannot be set to false from the command line.
                            if (getType(Parameter.Value) == Type.BOOLEAN) Parameter.Value.set(this, true);
                            else {
                                // A non-boolean option given as the last argument moves Index past
                                // the end. The resulting ArrayIndexOutOfBoundsException is caught
                                // below and reported with exit code -3.
                                Index++;
                                Parameter.Value.set(this, castFromString(getType(Parameter.Value), RawArgumentVector[Index]));
                            }
                        } else errorHandler("The parameter '" + RawArgumentVector[Index].replaceFirst("--", "") + "' doesn't exists!", -1);
                    } else if (RawArgumentVector[Index].startsWith("-")) {
                        // Short options can be bundled: "-vo x" sets boolean v and gives "x" to o.
                        // Each non-boolean alias in the bundle takes the next argument in turn.
                        for (String Alias : RawArgumentVector[Index].replaceFirst("-", "").split("")) {
                            if (parameterAliasExists(Alias)) {
                                Element<Field> Parameter = getParameterAlias(Alias);
                                if (getType(Parameter.Value) == Type.BOOLEAN) Parameter.Value.set(this, true);
                                else {
                                    Index++;
                                    Parameter.Value.set(this, castFromString(getType(Parameter.Value), RawArgumentVector[Index]));
                                }
                            } else errorHandler("The parameter '" + Alias + "' doesn't exists!", -1);
                        }
                    } else if (Command == null) {
                        // The first bare argument that matches a command name or alias selects the
                        // command, and an alias match wins over a name match. Unmatched bare
                        // arguments before it are skipped.
                        if (commandExists(RawArgumentVector[Index])) Command = getCommand(RawArgumentVector[Index]);
                        if (commandAliasExists(RawArgumentVector[Index])) Command = getCommandAlias(RawArgumentVector[Index]);
                        if (Command != null) CommandParameterTypes = Command.Value.getParameterTypes();
                    } else if (CommandParameters.size() < CommandParameterTypes.length) {
                        // Bare arguments after the command fill its parameters in order, converted
                        // to each declared type. Extras beyond the parameter count are ignored,
                        // and too few make invoke throw IllegalArgumentException.
                        CommandParameters.add(castFromString(getType(CommandParameterTypes[CommandParameters.size()]), RawArgumentVector[Index]));
                    }
                }
                if (Command != null) Command.Value.invoke(this, CommandParameters.toArray());
                else noCommandHandler();
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | ArrayIndexOutOfBoundsException Error) {
                // Exceptions thrown by the command itself are reported by their own message, and
                // parse or conversion failures by the caught exception's message. Both exit with
                // -3.
                errorHandler(Error instanceof InvocationTargetException ? Error.getCause().getMessage() : Error.getMessage(), -3);
            }
        }
    }

    /**
     * Error on the program. It's called when there is an error processing the argument vector or running the command.
     *
     * @param Error The error.
     * @param Code  The code of exit.
     */
    public void errorHandler(String Error, int Code) {
        System.err.println(Error);
        // Ends the JVM immediately. An override that does not exit lets parsing continue after an
        // error.
        System.exit(Code);
    }

    /**
     * Method called when there is no command in the argument vector.
     */
    public void noCommandHandler() {
        // By default a missing command is treated the same as no arguments.
        noArgumentHandler();
    }

    /**
     * Method called when there is no arguments on the argument vector.
     */
    public void noArgumentHandler() {
        System.out.println(getHelp());
        // Without a display the program exits after printing help. Otherwise guiLauncher runs,
        // which by default also exits, so a subclass overrides it to open a window.
        if (GraphicsEnvironment.isHeadless()) System.exit(0);
        else guiLauncher();
    }

    /**
     * GUI launcher for the program.
     */
    public void guiLauncher() {
        System.exit(0);
    }

    /**
     * Help generator. This is displayed by default when there are no arguments or no command.
     *
     * @return The generated help document.
     */
    public String getHelp() {
        // Program Name and Description
        String Generated = ProgramName + (ProgramDescription != null ? " - " + ProgramDescription : "") + (ProgramCopyright != null ? "\n" + ProgramCopyright : "") + (!Commands.isEmpty() ? "\n\nUsage:" : "");

        // Command Listing
        for (Element<Method> Command : Commands) {
            // Each command line reads like " copy, c <source:string> | Copies a file".
            Generated += "\n " + Command.Name + (Command.Alias != null ? ", " + Command.Alias : "");
            for (java.lang.reflect.Parameter MethodParameter : Command.Value.getParameters())
                Generated += " <" + MethodParameter.getName() + ":" + getType(MethodParameter.getType()).name().toLowerCase() + ">";
            Generated += Command.Description != null ? " | " + Command.Description : "";
        }

        // Parameter Listing
        Generated += !Parameters.isEmpty() ? "\n\nParameters:" : "";
        for (Element<Field> Parameter : Parameters)
            Generated += "\n --" + Parameter.Name + (Parameter.Alias != null ? ", -" + Parameter.Alias : "") + (getType(Parameter.Value) != Type.BOOLEAN ? " <" + getType(Parameter.Value).name().toLowerCase() + ">" : "") + (Parameter.Description != null ? " | " + Parameter.Description : "");

        return Generated;
    }

    /**
     * Element storer.
     *
     * @param <V> The data type that stores a field or a method.
     */
    private static class Element<V> {
        /**
         * Name and Alias hold the formatted handles that arguments are matched against. Value is
         * the Field to set or the Method to invoke.
         */
        public final String Name;
        public final String Alias;
        public final String Description;
        public final V Value;

        public Element(String Name, String Alias, String Description, V Value) {
            this.Name = Name;
            this.Alias = Alias;
            this.Description = Description;
            this.Value = Value;
        }
    }

    /**
     * Class data's type.
     */
    private enum Type {
        /**
         * INVALID marks any type the parser cannot convert. The other names, lowercased, appear in
         * help as value placeholders.
         */
        INVALID,
        BOOLEAN,
        LONG,
        INTEGER,
        SHORT,
        BYTE,
        DOUBLE,
        FLOAT,
        STRING
    }

    /**
     * @Description Annotation.
     */
    @Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Description {
        String value();
    }

    /**
     * @Copyright Annotation.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Copyright {
        String value();
    }

    /**
     * @Name Annotation.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Name {
        String value();
    }

    /**
     * @Alias Annotation.
     */
    @Target({ElementType.METHOD, ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Alias {
        String value();
    }

    /**
     * @Command Annotation.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Command {
    }

    /**
     * @Parameter Annotation.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Parameter {
    }
}
