/*
 * Checks each instruction of a method and throws RuntimeException, which stops the transform, when
 * it sees new Thread or a File built from a string literal that starts with /storage/ or /sdcard/.
 * Creating an OkHttpClient or its Builder only logs advice. All instructions are then forwarded to
 * the wrapped visitor.
 */
package com.ralsadex.atomic.plugin.transform;

import com.ralsadex.atomic.plugin.tool.Log;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class AtomicMethodVisitor extends MethodVisitor {
    public String packageName;
    public String mClassName;
    public String mMethodName;
    /**
     * Holds the most recent string pushed by LDC and is cleared at each method call. A path
     * therefore matches only if it is the last string literal before the File constructor call.
     */
    private String lastStringConst;

    public AtomicMethodVisitor(String packageName, String className, String methodName, MethodVisitor methodVisitor) {
        super(Opcodes.ASM7, methodVisitor);
        this.packageName = packageName;
        // Turns the internal name into the dotted form used in messages, e.g. com/x/Foo becomes
        // com.x.Foo.
        if (className.contains("/")) {
            className = className.replace("/", ".");
        }
        mClassName = className;
        mMethodName = methodName;
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        // This fires on the NEW instruction itself, before any constructor call, so any new Thread
        // fails whatever arguments it gets.
        if (opcode == Opcodes.NEW && "java/lang/Thread".equals(type)) {
            Log.e(mClassName + "#" + mMethodName + " 中创建了 Thread 对象");
            throw new RuntimeException("[use TaskManager]禁止直接使用 new Thread() 创建线程，请使用TaskManager.runWorkThread执行异步方法！\n" +
                    ">>> Source From: " + mClassName + "#" + mMethodName);
        }
        if (opcode == Opcodes.NEW && ("okhttp3/OkHttpClient".equals(type)
                || "okhttp3/OkHttpClient$Builder".equals(type))) {
            Log.e(mClassName + "#" + mMethodName + " 中创建了 OkHttpClient 对象");
            Log.e("\n[use HttpCore]建议使用HttpCore.getInstance().getOkHttpClient()方法获取OkHttpClient 对象。使用方法如下：\n" +
                    "   OkHttpClient.Builder builder = HttpCore.getInstance().getOkHttpClient().newBuilder();\n" +
                    "   //move interceptors:移除工具类中拦截器\n" +
                    "   builder.interceptors().clear();\n" +
                    "   builder.networkInterceptors().clear();\n" +
                    "   OkHttpClient client = builder.build();");
        }

        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitLdcInsn(Object o) {
        if (o instanceof String) {
            // A non-string LDC value, such as a number or class constant, leaves the previous
            // string in place.
            lastStringConst = (String) o;
        }
        super.visitLdcInsn(o);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {

        // Only the File(String) constructor is checked. Constructors with two arguments or a URI
        // argument pass through.
        if ("java/io/File".equals(owner) && "<init>".equals(name) && "(Ljava/lang/String;)V".equals(desc)) {
            // The prefix test is case-insensitive. For example, new File("/SDCard/a.txt") becomes
            // "/sdcard/a.txt" and throws.
            if (lastStringConst != null && (lastStringConst.toLowerCase().startsWith("/storage/")
                    || lastStringConst.toLowerCase().startsWith("/sdcard/"))) {
                Log.e(mClassName + "#" + mMethodName + " 中创建了 File 对象");
                throw new RuntimeException("禁止直接使用 new File() 创建以 /storage/ 或 /sdcard/ 路径开头的文件，请使用 Context.getFilesDir() 方法替换，防止文件被删除！\n" +
                        ">>> Source From: " + mClassName + "#" + mMethodName);
            }
        }

        // Cleared after every call, the File constructor included, so a later File cannot reuse an
        // older literal.
        lastStringConst = null;
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

}
