/*
 * Reads fields, calls methods and creates objects by reflection, working from an instance or from
 * a class name. Every lookup uses getField, getMethod or getConstructor, so only public members
 * are found, inherited ones included for fields and methods. Parameter types come from the
 * arguments' runtime classes, so a member is found only when it is declared with exactly those
 * classes. The instance methods throw their exceptions; the static newInstance overloads log them
 * and return null.
 */
package igs.android.protocol.other;

import igs.android.protocol.tool.LogTool;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {


    /**
     * 获取对象中的值数据
     * @param obj 对象实例
     * @param fieldName 字段属性名
     * @return 数据对象
     * @throws Exception
     */
    public Object getFieldValue(Object obj, String fieldName) throws Exception {
        // A null obj throws NullPointerException, and a missing or non-public field throws
        // NoSuchFieldException.
        Field field = obj.getClass().getField(fieldName);
        return field.get(obj);
    }

    /**
     * 获取类的静态字段值
     * @param className 对象完整类名
     * @param fieldName 字段属性名
     * @return 数据对象
     * @throws Exception
     */
    public Object getStaticField(String className, String fieldName) throws Exception {
        Class<?> mClass = Class.forName(className);
        Field field = mClass.getField(fieldName);
        // For a static field the argument to get is ignored, so passing the Class itself works.
        return field.get(mClass);
    }

    /**
     * 调用对象的方法
     * @param obj 对象实例
     * @param methodName 方法名
     * @param params 参数列表
     * @return 返回对象
     * @throws Exception
     */
    public Object invokeMethod(Object obj, String methodName, Object[] params) throws Exception {
        Class<?> mClass = obj.getClass();
        Class<?>[] paramsType = null;
        Object result = null;
        Method method = null;
        // A null params array looks up a no-argument method; an empty array builds a zero-length
        // type array and finds the same method.
        if (params == null) {
            method = mClass.getMethod(methodName);
            result = method.invoke(obj);
        } else {
            paramsType = new Class<?>[params.length];
            for (int i = 0, len = paramsType.length; i < len; i++) {
                // Runtime classes are used as declared types, so an Integer argument matches only
                // an Integer parameter, not int, and a null element throws NullPointerException
                // here.
                paramsType[i] = params[i].getClass();
            }
            method = mClass.getMethod(methodName, paramsType);
            result = method.invoke(obj, params);
        }
        return result;
    }

    /**
     * 调用类的静态方法
     * @param className 对象完整类名
     * @param methodName 方法名
     * @param params 参数列表
     * @return 返回对象
     * @throws Exception
     */
    public Object invokeStaticMethod(String className, String methodName, Object[] params) throws Exception {
        Class<?> mClass = Class.forName(className);
        Class<?>[] paramsType = null;
        Object result = null;
        Method method = null;
        if (params == null) {
            method = mClass.getMethod(methodName);
            // invoke gets null as its receiver, which Method.invoke accepts only for static
            // methods.
            result = method.invoke(null);
        } else {
            paramsType = new Class<?>[params.length];
            for (int i = 0, len = paramsType.length; i < len; i++) {
                paramsType[i] = params[i].getClass();
            }
            method = mClass.getMethod(methodName, paramsType);
            result = method.invoke(null, params);
        }
        return result;
    }

    public static Object newInstance(String className, Object[] params) {
        Object obj = null;
        try {
            Class<?> mClass = Class.forName(className);
            Class<?>[] paramsType = null;
            if (params == null) {
                // Class.newInstance needs an accessible no-argument constructor.
                obj = mClass.newInstance();
            } else {
                paramsType = new Class<?>[params.length];
                for (int i = 0, len = paramsType.length; i < len; i++) {
                    paramsType[i] = params[i].getClass();
                }

                Constructor<?> constructor = mClass.getConstructor(paramsType);
                obj = constructor.newInstance(params);
            }
        } catch (Exception e) {
            // Any failure, including a class that is not found, is logged and the method returns
            // null.
            LogTool.printException("反射工具获取类的对象实例发生未知异常！" + className + "==" + params, e);
        }
        return obj;
    }

    /**
     * Same as newInstance, but takes a Class. A null mClass with non-null params is logged and
     * returns null.
     */
    public static Object newInstance(Class<?> mClass, Object[] params) {
        Object obj = null;
        try {
            Class<?>[] paramsType = null;
            if (params == null) {
                obj = mClass.newInstance();
            } else {
                paramsType = new Class<?>[params.length];
                for (int i = 0, len = paramsType.length; i < len; i++) {
                    paramsType[i] = params[i].getClass();
                }

                Constructor<?> constructor = mClass.getConstructor(paramsType);
                obj = constructor.newInstance(params);
            }
        } catch (Exception e) {
            LogTool.printException("反射工具获取类的对象实例发生未知异常！" + mClass, e);
        }
        return obj;
    }

    /**
     * Returns false when obj is null; a null mClass throws NullPointerException.
     */
    public boolean isInstanceOf(Object obj, Class<?> mClass) {return mClass.isInstance(obj);}

    /**
     * arry must be an array, primitive arrays included, because Array.get boxes primitive
     * elements; an out-of-range index throws ArrayIndexOutOfBoundsException.
     */
    public Object getArrayElement(Object arry, int index) {return Array.get(arry, index);}




}
