/*
 * Turns text commands into reflective Java method calls and reports each outcome as a Result
 * holding a status code and a message. genericCallParam takes a method name and comma-separated
 * text arguments, while genericCallData takes a JSON description whose typed parameters
 * constructObject builds recursively into values, maps, lists, enums or constructed objects. A
 * name starting with the internal dispatcher's identifier character goes to that dispatcher. A
 * dotted name is called on an instance that dispatcher supplies, and any other name is called on
 * the default class. execute posts the invocation to the main looper and blocks the caller until
 * the result is stored in a shared SparseArray under a random key. stringify and resultFromObject
 * render the return value as JSON text.
 */
package com.peltabex.mediation.debug;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a string and executes an equivalent native method.
 * The methods are executed on the ui thread and result in
 * a JSON encoded string of the result.
 */
public class CommandDispatcher {
    /**
     * JSON text that stringify produces for null, so a method returning null or void reports {
     * "result" : { "Null":"" } }.
     */
    public final static String NullJSON = "{ \"Null\":\"\" }";
    /**
     * Maps each primitive type to its wrapper class, whose String constructor turns text into a
     * value of that primitive. For example, int maps to Integer, so "42" becomes new
     * Integer("42"), which Method.invoke unboxes.
     */
    private static final Map<Class, Class<?>> classForPrimitive = new HashMap<Class, Class<?>>()
    {{
        put(int.class, Integer.class);
        put(long.class, Long.class);
        put(double.class, Double.class);
        put(float.class, Float.class);
        put(boolean.class, Boolean.class);
        put(char.class, Character.class);
        put(byte.class, Byte.class);
        put(void.class, Void.class);
        put(short.class, Short.class);
    }};
    /**
     * Type names accepted in JSON "type", "genericTypes" and "constructorTypes" entries, with
     * "string" and "bool" as aliases. Names not found here fall back to Class.forName, so fully
     * qualified names also work. The map is static, so names added by any dispatcher's constructor
     * stay visible to all instances.
     */
    private static final Map<String, Class<?>> classFromString = new HashMap<String, Class<?>>()
    {{
        put("int", int.class);
        put("long", long.class);
        put("double", double.class);
        put("float", float.class);
        put("boolean", boolean.class);
        put("bool", boolean.class);
        put("char", char.class);
        put("byte", byte.class);
        put("void", void.class);
        put("short", short.class);
        put("string", String.class);
        put("Integer", Integer.class);
        put("Long", Long.class);
        put("Double", Double.class);
        put("Float", Float.class);
        put("Boolean", Boolean.class);
        put("Character", Character.class);
        put("Byte", Byte.class);
        put("Void", Void.class);
        put("Short", Short.class);
        put("String", String.class);
        put("HashMap", HashMap.class);
        put("ArrayList", ArrayList.class);
    }};

    /**
     * Class searched when the command name has no dot; the call then uses a null instance, so the
     * method must be static.
     */
    private final Class defaultCallClass;
    /**
     * Guards returnValues, which the main-thread runnable writes and the waiting caller reads and
     * deletes.
     */
    private final Semaphore arrayLock = new Semaphore(1);
    private final INativeCommandDispatcher internalDispatcher;
    /**
     * Hands results from the main thread back to the caller blocked in execute; each entry is
     * keyed by the random int that call drew and is removed once read.
     */
    private final SparseArray<Result> returnValues = new SparseArray<Result>();

    private final SecureRandom rand = new SecureRandom();

    /**
     * Construct CommandDispatcher object with class for commands to default to
     * @param forClass default class to call method on
     */
    public CommandDispatcher(@NonNull Class forClass,
                             @NonNull INativeCommandDispatcher internalCommandDispatcher) {
        defaultCallClass = forClass;
        internalDispatcher = internalCommandDispatcher;
        // Adds the internal dispatcher's type names to the shared static map so JSON parameters
        // can name those types.
        classFromString.putAll(internalDispatcher.getInternalClassMap());
    }

    /**
     * Call desired method with string parameters only
     * @param method name of method to call
     * @param param method parameters
     * @return result of the method call
     */
    @NonNull public Result genericCallParam(@NonNull String method,@NonNull String param)    {
        // Trimming lets a name with leading spaces still be recognised by its identifier
        // character.
        method = method.trim();
        // An empty trimmed method name is no internal command; no method matches it.
        if (method.isEmpty() || method.charAt(0) != internalDispatcher.getInternalIdentifierChar()) {
            // Without a dotted prefix the method is looked up on the default class and invoked
            // with no instance.
            Class callClass = defaultCallClass;
            Object instance = null;
            // lastIndexOf lets the instance name itself contain dots: "a.b.run" asks for instance
            // "a.b" and method "run". A dot at index 0 is not treated as a separator.
            int classSeparatorIndex = method.lastIndexOf('.');
            if (classSeparatorIndex > 0) {
                instance = internalDispatcher.getClassInstance(method.substring(0, classSeparatorIndex));
                // The method is searched on the runtime class of the returned instance, not on any
                // declared type.
                callClass = instance.getClass();
                method = method.substring(classSeparatorIndex + 1);
            }
            // getDeclaredMethods lists only methods declared by that class, not inherited ones, in
            // no guaranteed order. Matching ignores case and the first match wins, so among
            // overloads the one picked is not fixed.
            Method[] methods = callClass.getDeclaredMethods();
            for(Method m : methods)   {
                if(m.getName().equalsIgnoreCase(method)) {
                    // Arguments are split on commas without trimming or escaping. "3,4" gives
                    // ["3","4"], but "3, 4" keeps " 4", which Integer's constructor rejects. An
                    // empty param gives one empty string.
                    String[] prms = param.trim().split(",");
                    Class<?>[] paramTypes = m.getParameterTypes();
                    // When the method takes no parameters or the counts differ, control falls to
                    // the no-argument call below.
                    if (paramTypes.length > 0 && paramTypes.length == prms.length) {
                        Object[] parameters = new Object[paramTypes.length];
                        // Failures while building arguments map to codes: 598 for an illegal
                        // argument, 597 when a wrapper constructor throws (such as
                        // NumberFormatException for "abc" as int) or a class initializer fails,
                        // and 596 for anything else, such as a wrapper with no String constructor.
                        try {
                            for (int i = 0; i < paramTypes.length; i++) {
                                // Primitive parameters are built from the text by the wrapper's
                                // String constructor; for example, a long parameter and "12" give
                                // new Long("12").
                                if (paramTypes[i].isPrimitive()) {
                                    Class<?> c = classForPrimitive.get(paramTypes[i]);
                                    parameters[i] = c != null ? c.getConstructor(String.class).newInstance(prms[i]) : null;
                                } else if (paramTypes[i].isAssignableFrom(String.class)) {
                                    parameters[i] = prms[i];
                                } else {
                                    // Any other parameter type cannot be built from text and is
                                    // passed as null.
                                    parameters[i] = null;
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            return new Result(598, e.getMessage());
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            return new Result(597, e.getMessage());
                        } catch (ExceptionInInitializerError e) {
                            e.printStackTrace();
                            return new Result(597, e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return new Result(596, e.getMessage());
                        }

                        return execute(m, instance, parameters);
                    }

                    // Reached both for methods without parameters and on a count mismatch; in the
                    // latter case invoke rejects the call and execute reports 594.
                    return execute(m, instance); // executed with no parameters
                }
            }

            // 592 means no declared method had this name, ignoring case.
            return new Result(592, method); // method not known to exist
        }
        // The internal dispatcher receives the untrimmed comma-separated pieces as strings, with
        // the name still carrying its identifier character.
        return internalDispatcher.processInternalCommand(method, (Object[]) param.split(","));
    }

    /**
     * Executes a method call from a JSON string conforming to the following structure
     * <code>{
     *     commandName: "methodName",
     *     parameters: [
     *          { type:"parameterTypeName",
     *              value: parameterValue },
     *          { type:"HashMap",
     *              value: { genericTypes: ["keyTypeName", "valueTypeName"],
     *                  values: { key1: "value1",
     *                            key2: "value2"
     *                          },
     *                  insertFunc: "put"
     *                }},
     *          { type: "ArrayList",
     *              value: {values: [value1, value2],
     *                  genericTypes: ["valueTypeName"],
     *                  insertFunc: "add"}},
     *          { type: "className",
     *              value: {constructorTypes: ["typeName1", "typeName2"],
     *                  values: ["value1", "value2"]}}
     *     ]
     * }</code>
     * @param commandAndValues JSON string to convert into method call
     * @return result of the method call
     */
    @NonNull public Result genericCallData(@NonNull String commandAndValues)    {
        JSONObject jData;

        try {
            jData = new JSONObject(commandAndValues);
        } catch (JSONException e) {
            e.printStackTrace();
            // 599 is the code for every malformed request: bad JSON, missing keys or ill-formed
            // parameter entries.
            return new Result(599, e.getMessage()); // invalid JSON
        }

        String commandName = jData.optString("commandName", null);
        // "parameters" must be present even for a zero-argument call, as an empty array.
        JSONArray parameters = jData.optJSONArray("parameters");

        if(commandName == null) {
            return new Result(599, "No commandID or commandName specified"); // no command specified
        }

        if(parameters == null) {
            return new Result(599, "No parameters specified"); // invalid/no parameters
        }

        // Parallel arrays: index i holds the resolved type and the built value of parameter i.
        Class[] paramTypes = new Class[parameters.length()];
        Object[] paramValues = new Object[parameters.length()];

        for(int i = 0; i < paramTypes.length; ++i) {
            JSONObject o = parameters.optJSONObject(i);
            if(o == null) {
                return new Result(599, "Parameters array does not contain JSONObjects"); // parameters array does not contain JSONObject
            }

            String t = o.optString("type", null);
            // A JSON null value comes back as JSONObject.NULL, not null, so
            // {"type":"String","value":null} passes this check and constructObject turns it into a
            // null argument.
            Object v = o.opt("value");

            if(t == null || v == null) {
                return new Result(599, "Parameter JSONObject does not contain type and value"); // parameter JSONObject does not contain type and parameter value
            }

            // One-element arrays serve as out-parameters. On success they hold the type and the
            // value; on failure outValue[0] holds the Result to return.
            Class[] outClass = new Class[1];
            Object[] outValue = new Object[1];
            if(!constructObject(t, v, outClass, outValue)) {
                return (Result)outValue[0]; // error message was set by constructObject
            }
            // The declared type, not the value's runtime class, is recorded, so "int" selects
            // run(int) rather than run(Integer) when the method is looked up.
            paramTypes[i] = outClass[0];
            paramValues[i] = outValue[0];
        }

        // An empty commandName is no internal command. Internal commands are recognised only after
        // every parameter has been built, so a bad parameter fails them too.
        if (!commandName.isEmpty() && commandName.charAt(0) == internalDispatcher.getInternalIdentifierChar()) {
            return internalDispatcher.processInternalCommand(commandName, paramValues);
        }

        try {
            // Same dotted-name handling as genericCallParam: the text before the last dot names an
            // instance to obtain from the internal dispatcher.
            Class callClass = defaultCallClass;
            Object instance = null;
            int classSeparatorIndex = commandName.lastIndexOf('.');
            if (classSeparatorIndex > 0) {
                instance = internalDispatcher.getClassInstance(commandName.substring(0, classSeparatorIndex));
                callClass = instance.getClass();
                commandName = commandName.substring(classSeparatorIndex + 1);
            }

            // Unlike genericCallParam, the lookup needs the exact case-sensitive name and exact
            // parameter types, and it still only finds methods declared by callClass itself.
            return paramTypes.length == 0 ? execute(callClass.getDeclaredMethod(commandName), instance) :
                    execute(callClass.getDeclaredMethod(commandName, paramTypes), instance, paramValues);
        }
        catch (Exception e) {
            // Any lookup failure becomes 593 with the signature and arguments, e.g. "Method to
            // call does not exist: run( int java.lang.String )" followed by "( 3 abc )".
            StringBuilder sb = new StringBuilder();
            sb.append("Method to call does not exist: ")
                    .append(commandName)
                    .append("( ");
            for(Class t : paramTypes)  {
                sb.append(t.getName())
                        .append(" ");
            }
            sb.append(")\nAttempting to call method with parameters: ( ");
            for(Object t : paramValues)   {
                sb.append(t == null ? "null" : t.toString())
                        .append(" ");
            }
            sb.append(")");
            e.printStackTrace();
            return new Result(593, sb.toString()); // no such method exists
        }
    }

    /**
     * Resolves stringType to a class and builds a value for it from objectValue, writing them to
     * outTypeAt0[0] and outValueAt0[0]. On failure it returns false with a Result in
     * outValueAt0[0]. A JSON object becomes a map when genericTypes has two or more entries, and a
     * list-like container otherwise. With no genericTypes it becomes a constructor call driven by
     * constructorTypes. Other values become an enum constant, a parsed primitive or a cast value.
     * Nested types recurse through this method.
     */
    private boolean constructObject(@NonNull String stringType, @NonNull Object objectValue, @NonNull Class[] outTypeAt0, @NonNull Object[] outValueAt0) {
        try {
            // Short names resolve through classFromString first, so "int" gives int.class, while
            // "java.util.Date" goes to Class.forName.
            outTypeAt0[0] = classFromString.containsKey(stringType) ? classFromString.get(stringType) : Class.forName(stringType);
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            outValueAt0[0] = new Result(593,"Could not create object with class: " + stringType);// object type does not exist
            return false;
        }

        // A JSON null yields a null value, but the resolved class is still set so method matching
        // sees the declared type.
        if(JSONObject.NULL.equals(objectValue)) {
            outValueAt0[0] = null;
        }
        else if (objectValue instanceof JSONObject) {
            JSONObject vals = (JSONObject) objectValue;
            JSONArray generics = vals.optJSONArray("genericTypes");
            JSONArray conTypes = vals.optJSONArray("constructorTypes");

            // When both keys are present, genericTypes wins and constructorTypes is ignored.
            if (generics != null || conTypes != null) {
                if(generics != null) {
                    // Two or more generic types build a map from the "values" object. One or zero
                    // build a container from the "values" array.
                    if (generics.length() > 1) {
                        // map to parse
                        JSONObject values = vals.optJSONObject("values");
                        String insertFunc = vals.optString("insertFunc", null);

                        if (values == null || insertFunc == null) {
                            outValueAt0[0] = new Result(599, "No values object inside parameter definition");
                            return false;
                        }

                        try {
                            // Requires a public no-argument constructor, as HashMap has.
                            outValueAt0[0] = outTypeAt0[0].newInstance();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // could not instantiate object class
                            outValueAt0[0] = new Result(593,"Could not create object with class: " + stringType);
                            return false;
                        }

                        Class keyGenType;
                        Constructor<?> constructor = null;
                        try {
                            // genericTypes[0] is the key type; genericTypes[1] is the value type
                            // and is read for each entry below.
                            String s = generics.optString(0, null);
                            if (s == null) {
                                outValueAt0[0] = new Result(599, "Generic types array does not contain strings");
                                return false;
                            }

                            if(classFromString.containsKey(s)) {
                                keyGenType = classFromString.get(s);
                            }
                            else {
                                keyGenType = Class.forName(s);
                            }
                        }
                        catch (ClassNotFoundException e) {
                            // object type does not exist
                            outValueAt0[0] = new Result(593,"Could not create object with class: " + stringType);
                            return false;
                        }

                        try {
                            // JSON object keys are always strings, so primitive key types are
                            // parsed by the wrapper's String constructor ("5" with "int" gives
                            // Integer 5). Other types only work when they accept a String.
                            if(keyGenType.isPrimitive()) {
                                constructor = classForPrimitive.get(keyGenType).getConstructor(String.class);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            outValueAt0[0] = new Result(593, "Could not create any map keys of type " + keyGenType.getName());
                            return false;
                        }

                        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                            String k = keys.next();

                            Object o;
                            try {
                                if(constructor != null) {
                                    o = constructor.newInstance(k);
                                } else if(keyGenType.isAssignableFrom(String.class)) {
                                    o = k;
                                } else {
                                    // Throwing null raises NullPointerException, which the catch
                                    // below turns into 593 for key types that are neither
                                    // primitive nor String-compatible.
                                    throw null;
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                outValueAt0[0] = new Result(593, "Could not convert " + k + " into type " + keyGenType.getName());
                                return false;
                            }

                            // Each value is built recursively with type genericTypes[1], so a
                            // value may itself describe a nested map, list or constructed object.
                            Object v = values.opt(k);
                            String t = generics.optString(1, null);

                            if (o == null || v == null || t == null) {
                                outValueAt0[0] = new Result(599, "Map does not contain valid data");
                                return false;
                            }

                            Class[] outClass = new Class[1];
                            Object[] outValue = new Object[1];
                            if (!constructObject(t, v, outClass, outValue)) {
                                outValueAt0[0] = outValue[0];
                                return false;
                            }

                            try {
                                // insertFunc must be a public method taking two Object parameters,
                                // matching the erased Map.put(Object, Object); for example, "put"
                                // on HashMap.
                                outTypeAt0[0].getMethod(insertFunc, Object.class, Object.class).invoke(outValueAt0[0], o, outValue[0]);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                outValueAt0[0] = new Result(593, "Could not call insert function " +
                                        stringType + " using value " + objectValue.toString());
                                return false;
                            }
                        }

                        // The filled container is already in outValueAt0[0], so the method returns
                        // here.
                        return true;

                    } else {
                        // array to parse
                        JSONArray values = vals.optJSONArray("values");
                        String insertFunc = vals.optString("insertFunc", null);

                        if (values == null || insertFunc == null) {
                            outValueAt0[0] = new Result(599, "No values array inside parameter definition");
                            return false;
                        }

                        try {
                            outValueAt0[0] = outTypeAt0[0].newInstance();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // could not instantiate object class
                            outValueAt0[0] = new Result(593,"Could not create object with class: " + stringType);
                            return false;
                        }
                        for (int i = 0; i < values.length(); ++i) {
                            Object v = values.opt(i);
                            // Every element uses genericTypes[0] as its type; with an empty
                            // genericTypes this is null, so any element fails with 599 and an
                            // empty "values" gives an empty container.
                            String t = generics.optString(0, null);

                            if (v == null || t == null) {
                                outValueAt0[0] = new Result(599, "Map does not contain valid data");
                                return false;
                            }

                            Class[] outClass = new Class[1];
                            Object[] outValue = new Object[1];
                            if (!constructObject(t, v, outClass, outValue)) {
                                outValueAt0[0] = outValue[0];
                                return false;
                            }

                            try {
                                // insertFunc must take one Object parameter, as
                                // ArrayList.add(Object) does.
                                outTypeAt0[0].getMethod(insertFunc, Object.class).invoke(outValueAt0[0], outValue[0]);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                outValueAt0[0] = new Result(593, "Could not call insert function " +
                                        stringType + " using value " + objectValue.toString());
                                return false;
                            }
                        }

                        return true;
                    }
                }
                else {
                    // no generic types given, check values array for constructor parameters
                    JSONArray values = vals.optJSONArray("values");

                    if(values == null) {
                        outValueAt0[0] = new Result(599, "No values array inside parameter definition");
                        return false;
                    }

                    Class[]    conParamTypes  = new Class[conTypes.length()];
                    Object[] conParamValues = new Object[conTypes.length()];
                    for(int i = 0; i < conParamTypes.length; ++i) {
                        String t = conTypes.optString(i, null);
                        Object v = values.opt(i);

                        if(t == null || v == null) {
                            outValueAt0[0] = new Result(599, "Constructor parameters do not contain valid data"); // constructor parameters do not contain valid data
                            return false;
                        }

                        Class[] outClass = new Class[1];
                        Object[] outValue = new Object[1];
                        if (!constructObject(t, v, outClass, outValue)) {
                            outValueAt0[0] = outValue[0];
                            return false;
                        }

                        conParamTypes[i] = outClass[0];
                        conParamValues[i] = outValue[0];
                    }
                    try {
                        // getConstructor needs a public constructor whose parameter types match
                        // the resolved types exactly. The error codes below follow
                        // genericCallParam's mapping (598, 597, 596).
                        outValueAt0[0] = outTypeAt0[0].getConstructor(conParamTypes).newInstance(conParamValues);
                        return true;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        outValueAt0[0] = new Result(598, "Failed constructing class " + outTypeAt0[0].getName() + "\n" + e.getMessage());
                        return false;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        outValueAt0[0] = new Result(597, "Failed constructing class " + outTypeAt0[0].getName() + "\n" + e.getMessage());
                        return false;
                    } catch (ExceptionInInitializerError e) {
                        e.printStackTrace();
                        outValueAt0[0] = new Result(597, "Failed constructing class " + outTypeAt0[0].getName() + "\n" + e.getMessage());
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        outValueAt0[0] = new Result(596, "Failed constructing class " + outTypeAt0[0].getName() + "\n" + e.getMessage());
                        return false;
                    }
                }
            } else {
                // A JSON object with neither genericTypes nor constructorTypes cannot be built.
                outValueAt0[0] = new Result(599, "No genericTypes or constructorTypes specified");
                return false;
            }

        } else if(outTypeAt0[0].isEnum()) {
            try {
                // Enums are built by name through the static valueOf(String), e.g. "RED". A
                // non-string JSON value or an unknown name fails with 593.
                outValueAt0[0] = outTypeAt0[0].getMethod("valueOf", String.class).invoke(null, objectValue);
            }
            catch (Exception e) {
                e.printStackTrace();
                outValueAt0[0] = new Result(593, "Could not create Enum of type " + stringType + " using value " + objectValue.toString());
                return false;
            }
        } else {
            try {
                if(outTypeAt0[0].isPrimitive()) {
                    // Primitives are parsed from the JSON value's text: 3 with "long" gives new
                    // Long("3"), while 3.5 with "int" throws and gives 593.
                    outValueAt0[0] = classForPrimitive.get(outTypeAt0[0]).getConstructor(String.class).newInstance(objectValue.toString());
                } else {
                    // Other types need the parsed JSON value to already be an instance. A JSON
                    // string fits String, but a JSON string given for Integer fails the cast with
                    // 593.
                    outValueAt0[0] = outTypeAt0[0].cast(objectValue);
                }
            }
            catch (Exception e) {
                outValueAt0[0] = new Result(593, "Could not cast " + objectValue.toString() + " to " + stringType + ". Exception: " + e.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * Executes the method on the main thread, and returns the result
     * @param method to invoke
     * @param instance instance of class, pass null for static method
     * @param args arguments to pass to method
     * @return Result of method call
     */
    @NonNull private Result execute(@NonNull final Method method, @Nullable final Object instance, @Nullable final Object... args)    {
        final Semaphore lock = new Semaphore(1);
        // Random key naming this call's slot in returnValues, so concurrent calls read back their
        // own results.
        final int key = rand.nextInt();
        Result result;
        try {
            lock.acquire();

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override public void run() {
                    Result callResult = null;
                    try     {
                        Object retVal = method.invoke(instance, args);
                        // A successful call reports 200 with the return value rendered as
                        // {"result": ...} JSON text.
                        callResult = new Result(200, resultFromObject(retVal));
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        callResult = new Result(595, e.getMessage());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        callResult = new Result(594, e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        callResult = new Result(593, e.getMessage());
                    } finally {
                        // Runs on every exit. An Error leaves callResult null, which the waiter
                        // reports as 591. lock is released only after the slot is filled.
                        arrayLock.acquireUninterruptibly();
                        returnValues.put(key, callResult);
                        arrayLock.release();
                        lock.release();
                    }
                }
            });

            // Blocks until the runnable's finally block releases the permit.
            lock.acquire();

            arrayLock.acquireUninterruptibly();
            // The slot is read and removed together under arrayLock so the entry does not stay
            // behind.
            result = returnValues.get(key);
            returnValues.delete(key);
            arrayLock.release();
            lock.release();

            if(result == null) {
                result = new Result(591, "No response received from main thread");
            }

        } catch (InterruptedException e) {
            // Interruption while waiting also reports 591.
            e.printStackTrace();
            result = new Result(591, e.getMessage());
        }

        return result;
    }

    /**
     * Gets the toJSONString method from the object and invokes it. If such a method
     * cannot be found or invoked, the toString() method is invoked on the object and
     * results wrapped in a JSONObject with a key of value of obj.getClass().getName()
     * @param obj object to convert to a JSONString
     * @return JSON version of supplied object, can be converted to JSONObject instance
     */
    @NonNull public static String stringify(@Nullable Object obj)    {
        String s;
        if(obj == null) {
            s = NullJSON;
        } else if(obj instanceof List) {
            // Elements are stringified recursively and joined. An ArrayList of 1 and "a" gives {
            // "java.util.ArrayList": [ {"java.lang.Integer":1}, {"java.lang.String":"a"} ] } on
            // API 19 and above, and this text is not re-parsed.
            List list = (List<Object>)obj;
            int size = list.size();
            StringBuilder jsonList = new StringBuilder();
            for(int i = 0; i < size; ++i)  {
                jsonList.append(stringify(list.get(i)));
                if(i < size - 1) {
                    jsonList.append(", ");
                }
            }
            s = String.format("{ \"%s\": [ %s ] }", obj.getClass().getName(), jsonList.toString());
        } else { // not equal to null or an implementation of java.util.List i.e ArrayList or LinkedList
            // check if obj has toJSONString method
            try {
                Method toJSONMethod = obj.getClass().getMethod("toJSONString");
                Object retObj = toJSONMethod.invoke(obj);
                // A toJSONString result that is not a String falls through to the toString path.
                if(retObj instanceof String) {
                    return (String)retObj;
                }
            } catch (Exception e) {
                // no method named toJSONString, or it could not be invoked
            }

            String objStr = obj.toString();

            try {
                // When toString already yields a JSON object, it is normalised and embedded as the
                // value.
                JSONObject jo = new JSONObject(objStr);
                objStr = jo.toString(); // objStr is already proper JSON
            } catch (JSONException e) {
                if(obj instanceof String) {
                    // Plain strings become quoted JSON strings, so "a" becomes "\"a\"".
                    objStr = JSONObject.quote(objStr); // objStr has no quotes around entire text
                } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    objStr = JSONObject.quote(objStr); // JSONObject.wrap is not available before API 19
                } else {
                    // wrap keeps numbers and booleans as JSON literals, so Integer 1 embeds as 1
                    // rather than "1".
                    objStr = JSONObject.wrap(obj).toString(); // can figure out what to do with different parsed types
                }
            }
            try {
                // Re-parsing checks that the wrapped text is valid JSON before it is returned.
                String ret = String.format("{ \"%s\":%s}", obj.getClass().getName(), objStr);

                JSONObject jo = new JSONObject(ret);
                s = jo.toString(); // is proper JSON
            } catch (JSONException e) {
                // loses any JSON structure on errors, but returns a valid JSON string
                s = String.format("{ \"%s\":%s}", obj.getClass().getName(), JSONObject.quote(obj.toString()));
            }
        }

        return s;
    }

    /**
     * Embeds responseJSON unchecked under "result"; "[1]" gives { "result" : [1] }.
     */
    @NonNull public static String resultFromJSON(@NonNull String responseJSON) {
       return String.format("{ \"result\" : %s }", responseJSON);
    }

    @NonNull public static String resultFromObject(@Nullable Object obj) {
        // Same wrapper, applied to the stringify output; null gives { "result" : { "Null":"" } }.
        return String.format("{ \"result\" : %s }", stringify(obj));
    }

    /**
     * Outcome of a dispatch: 200 with JSON text on success, and codes 591 to 599 with an error
     * text otherwise.
     */
    public static class Result   {
        public final int code;
        @NonNull
        public final String message;

        public Result(int code, @NonNull String message) {
            this.code = code;
            this.message = message;
        }
    }
}
