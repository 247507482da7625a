/*
 * Checks each class's bytecode with ASM: every method is routed through AtomicMethodVisitor for
 * its instruction checks, and an onClickCard method in a direct subclass of AbstractCardService
 * also gets an outer visitor that logs one warning if the body holds real logic. visit must run
 * before visitMethod, because it sets className and the subclass flag that visitMethod reads.
 */
package com.ralsadex.atomic.plugin.transform;

import com.ralsadex.atomic.plugin.tool.Log;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Routes each method of a class to AtomicMethodVisitor; onClickCard of AbstractCardService subclasses
 * also gets a logic check.
 */
public class AtomicClassVisitor extends ClassVisitor {

    /**
     * Not used here; only passed on to each AtomicMethodVisitor.
     */
    private String packageName;
    private String className;
    /**
     * Recomputed in every visit call, so a reused visitor never keeps the flag from an earlier
     * class.
     */
    private boolean isAbstractCardServiceSubclass = false;

    public AtomicClassVisitor(String packageName) {
        super(Opcodes.ASM7);
        this.packageName = packageName;
    }


    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        // Only the direct superclass is compared, so a class two levels below AbstractCardService
        // gets false.
        isAbstractCardServiceSubclass = "com/ralsadex/atomic/service/AbstractCardService".equals(superName);
        super.visit(version, access, name, signature, superName, interfaces);
    }


    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The match is by name only, so every overload of onClickCard gets the check, whatever its
        // descriptor.
        if (isAbstractCardServiceSubclass && "onClickCard".equals(name)) {
            // Wraps AtomicMethodVisitor so bytecode still passes through unchanged; the logic check
            // only warns and never fails the build.
            return new MethodVisitor(api, new AtomicMethodVisitor(packageName, className, name,
                    super.visitMethod(access, name, desc, signature, exceptions))) {

                // Each matching method gets a new anonymous visitor, so the warning is limited to
                // once per method, not once per class.
                boolean isNoticed = false;

                @Override
                public void visitInsn(int opcode) {
                    // 返回指令和NOP不算作方法内的逻辑
                    switch (opcode) {
                        case Opcodes.IRETURN:
                        case Opcodes.RETURN:
                        case Opcodes.ARETURN:
                        case Opcodes.LRETURN:
                        case Opcodes.FRETURN:
                        case Opcodes.DRETURN:
                        case Opcodes.NOP:
                            // An empty body such as void onClickCard() {} compiles to a lone
                            // RETURN, so it logs nothing.
                            break;
                        default:
                            checkMethodBody();
                            break;
                    }
                    // The instruction is always forwarded after the check, so it still reaches
                    // AtomicMethodVisitor and the rest of the chain.
                    super.visitInsn(opcode);
                }

                @Override
                public void visitVarInsn(int opcode, int var) {
                    // Any local-variable access counts as logic, including ALOAD 0 that loads this
                    // before a call.
                    checkMethodBody();
                    super.visitVarInsn(opcode, var);
                }

                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                    // After the log, the call still goes to AtomicMethodVisitor, which can throw
                    // for a File path.
                    checkMethodBody();
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                }

                @Override
                public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                    checkMethodBody();
                    super.visitFieldInsn(opcode, owner, name, desc);
                }

                private void checkMethodBody() {
                    //检测到onClickCard方法内有逻辑时只提示一次
                    if (!isNoticed) {
                        // className is in internal form, so com/x/Card is shown as
                        // com.x.Card#onClickCard.
                        Log.e(className.replace("/", ".") + "#" + name +
                                " 检测到onClickCard方法内有逻辑，如果要执行跳转请在onUpdateCard方法构造数据时传入actionUrl，" +
                                "避免点击事件在某些场景下无法响应！");
                        isNoticed = true;
                    }
                }
            };
        } else {
            return new AtomicMethodVisitor(packageName, className, name,
                    super.visitMethod(access, name, desc, signature, exceptions));
        }
    }
}
