/*
 * Routes each numeric op code from the script runtime to a static handler, and gives those
 * handlers a small API for reading arguments and writing one result slot. execute resets the
 * shared ScriptContext at ctx.runtimeState.current to non-strict mode with the caller's sp and pc,
 * then switches on op; ops from 2048 up are looked up in ctx.m2Functions instead. runScope does
 * the same setup but takes strict, fp and inFunction from its caller, then dispatches by scope
 * type to per-type native dispatchers. The argument readers and every push helper compute their
 * positions from that ScriptContext, so they give meaningful positions only after one of those two
 * methods has stored sp and pc. Ops with no case below 2048, and ops routed there on purpose, go
 * to onNoMatch, which first offers them to the static handler installed by setHandler.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.m2function.JavaWrapper;
import com.valdanor.pinduoduo.m2.m2function.NativeStyleApplier;
import com.valdanor.pinduoduo.m2.m2function.StyleApplier;

import java.util.Map;

/**
 * Every member is static, so there is no per-instance state: the ScriptContext fields live on the
 * ExpressionContext passed in, and the one mutable field of the class, opHandler, is shared by
 * every caller in the process.
 */
public class OpDispatcher {

    /**
     * Stays null until setHandler is called. Only onNoMatch reads it, and only to let it claim an
     * op before the error is logged and reported; when it is null, every unmatched op is reported.
     */
    private static NativeCallback opHandler;

    /**
     * Runs one op. sp and pc are copied into the current ScriptContext so that getArg, getArgCount
     * and the push helpers used by the handler find their arguments and the result slot. Because
     * strict is forced to false here, handlers reached through execute always read arguments
     * through ctx.indexStack. The result slot is slots[pc + savedDepth]. For example, with pc 3
     * and savedDepth 10, a handler that calls pushLong(7, ctx) writes slot 13. Any exception from
     * a handler propagates to the caller after the finally block has run.
     */
    public static void execute(ExpressionContext ctx, int sp, int pc, int op, LegoContext c) throws Exception {

        // This object is the same one that getArg and the push helpers reach through
        // ctx.runtimeState.current. These writes overwrite whatever an earlier runScope or execute
        // left there, so the order is fixed: set the fields first, then dispatch.
        ScriptContext scriptContext = ctx.runtimeState.current;
        // With strict false, getArgCount reads ctx.indexStack[sp - 2] and getArg resolves each
        // argument through ctx.indexStack[sp + n], not through the consecutive slots after the
        // result slot. The fp value of -1 is therefore never read as a count on this path.
        scriptContext.strict = false;
        scriptContext.sp = sp;
        scriptContext.pc = pc;
        scriptContext.fp = -1;
        scriptContext.inFunction = false;

        // The try/finally pairs the tracer's begin event with an end event even when the handler
        // throws. Examples are op 128, which always throws M2Exception, and the default branch
        // when no registered function exists.
        try {
            // Ops 1002 to 1005 are the profiler control ops dispatched to DebugProfiler further
            // down. They are excluded here and in the finally block with the same case list, so
            // for every other op one event of kind 2 is matched by one of kind 3.
            if (ctx.tracer.enabled) {
                switch (op) {
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                        break;
                    default:
                        // Records kind 2 before the handler runs. The finally block records kind 3
                        // with the same first argument and op, so a trace reader can pair the two
                        // events by op.
                        DebugProfiler.recordEvent("0", op, 2, ctx.tracer);
                        break;
                }
            }
            // Case labels are not in numeric order: for example, 35 to 163 appear near the end. A
            // Java switch matches by value, so the order has no effect. Numbers with no label fall
            // to default, where any op below 2048 goes to onNoMatch. For example, op 12 has no
            // case between 11 and 14 and is reported as unmatched.
            switch (op) {
                // Besides the onNoMatch calls, op 91 and ops 550 to 563 are the cases that also
                // pass the op number itself to their handler, so one handler method receives the
                // code it was invoked for.
                case 91:
                    NativeStyleApplier.handleOp91(op, ctx, c);
                    break;
                // Op 92 is served by OpHandlers87, like 87, 190, 192, 196, 199, 201 to 206, 208,
                // 509, 913, 914 and 1011. Of these, only 1011 also receives c.
                case 92:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp92(ctx);
                    break;
                // OpHandlers130 in the ops package under lego.v8 also serves 654 and 1102. All
                // three of its entries receive c as well as ctx.
                case 130:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers130.handleOp130(ctx, c);
                    break;
                // Because the error field is cleared before the push, a second op 131 with no
                // throw in between pushes the value produced by newUndefined rather than the old
                // thrown value. If the field were null, pushValue would fall back to
                // pushUndefined.
                case 131: {
                    // hands the pending thrown value over and clears the slot
                    JsValue thrown = ctx.runtimeState.error;
                    ctx.runtimeState.error = JsValue.newUndefined();
                    pushValue(thrown, ctx);
                    break;
                }
                // Op 767 further down calls the same handleOp14, so ops 14 and 767 behave
                // identically; any change to that method affects both codes.
                case 11:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers11.handleOp11(ctx);
                    break;
                case 14:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers14.handleOp14(ctx);
                    break;
                // Ops 42 to 54 form an unbroken run handled by NativeStyleApplier with ctx only,
                // as do 37 to 40 and 124. Op 91 is the one NativeStyleApplier entry that receives
                // op and c.
                case 42:
                    NativeStyleApplier.handleOp42(ctx);
                    break;
                case 43:
                    NativeStyleApplier.handleOp43(ctx);
                    break;
                case 44:
                    NativeStyleApplier.handleOp44(ctx);
                    break;
                case 45:
                    NativeStyleApplier.handleOp45(ctx);
                    break;
                case 46:
                    NativeStyleApplier.handleOp46(ctx);
                    break;
                case 47:
                    NativeStyleApplier.handleOp47(ctx);
                    break;
                case 48:
                    NativeStyleApplier.handleOp48(ctx);
                    break;
                case 49:
                    NativeStyleApplier.handleOp49(ctx);
                    break;
                case 50:
                    NativeStyleApplier.handleOp50(ctx);
                    break;
                case 51:
                    NativeStyleApplier.handleOp51(ctx);
                    break;
                case 52:
                    NativeStyleApplier.handleOp52(ctx);
                    break;
                case 53:
                    NativeStyleApplier.handleOp53(ctx);
                    break;
                case 54:
                    NativeStyleApplier.handleOp54(ctx);
                    break;
                // OpHandlers56 serves 56, 95, 98, 101, 102, 106 to 111, 113 to 115, 121 to 123,
                // 172, 280, 281, 283 to 285, 568 and 569, all with ctx only. Op 282 has no case
                // and falls to onNoMatch.
                case 56:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp56(ctx);
                    break;
                case 87:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp87(ctx);
                    break;
                // OpHandlers89 in value.ops is reached from 89, 189, 398 to 404, 437, 438, 440 to
                // 442, 469, 770, 910, 1034 to 1040 and 1052. Op 1051 reuses handleOp437, and every
                // one of these entries passes ctx only.
                case 89:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp89(ctx);
                    break;
                case 128:
                    // The thrown value and its trace are stored before throwing, so whatever
                    // catches the M2Exception can read them from runtimeState. Op 131 later
                    // takes the value back out.
                    ctx.runtimeState.error = getArg(0, ctx);
                    ctx.runtimeState.errorStack = ctx.getM2Backtrace();
                    // The throw ends this case, so no break follows it. The finally block still
                    // runs, which means that with tracing on, op 128 records its end event before
                    // the exception leaves execute.
                    throw new com.valdanor.pinduoduo.m2.m2function.ErrorReporter.M2Exception(ctx);
                // OpHandlers97 in value.ops handles 97, 100, 158, 599 and 628, always with ctx
                // only.
                case 158:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers97.handleOp158(ctx);
                    break;
                // Op 166 goes to OpHandlers161, which also serves 161 to 163 near the end of the
                // switch.
                case 166:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers161.handleOp166(ctx);
                    break;
                // Ops 167 to 170 all go to OpHandlers167 in m2function, each with ctx only; 171
                // has no case and falls to onNoMatch.
                case 167:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers167.handleOp167(ctx);
                    break;
                case 168:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers167.handleOp168(ctx);
                    break;
                case 169:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers167.handleOp169(ctx);
                    break;
                case 170:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers167.handleOp170(ctx);
                    break;
                case 172:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp172(ctx);
                    break;
                case 189:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp189(ctx);
                    break;
                case 190:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp190(ctx);
                    break;
                case 192:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp192(ctx);
                    break;
                case 196:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp196(ctx);
                    break;
                case 199:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp199(ctx);
                    break;
                // OpHandlers200 handles 200, 207, 209, 510 to 518 and 520 with ctx only. Op 519
                // has no case, so it reaches onNoMatch.
                case 200:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp200(ctx);
                    break;
                case 201:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp201(ctx);
                    break;
                case 202:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp202(ctx);
                    break;
                case 203:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp203(ctx);
                    break;
                case 204:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp204(ctx);
                    break;
                case 205:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp205(ctx);
                    break;
                case 206:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp206(ctx);
                    break;
                case 207:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp207(ctx);
                    break;
                case 208:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp208(ctx);
                    break;
                case 209:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp209(ctx);
                    break;
                // OpHandlers279 serves 279, 317 to 319, 324 to 326, 443, 463, 464, 483 to 485,
                // 487, 488, 506 to 508, 611, 619, 652, 653, 749, 754, 759, 760, 866 to 874, 909,
                // 992, 996, 1076, 1106 and 1107, always with c. Op 990 also lands in handleOp508.
                case 279:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp279(ctx, c);
                    break;
                case 280:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp280(ctx);
                    break;
                case 281:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp281(ctx);
                    break;
                case 283:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp283(ctx);
                    break;
                case 284:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp284(ctx);
                    break;
                case 285:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp285(ctx);
                    break;
                // M2Functions2Ops is reached from many scattered codes. Most of its entries pass
                // c, but 36, 591, 1010, 1082 and 1083 pass only ctx, and 1015 passes nothing, so
                // check the signature before moving a code to another entry point.
                case 287:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp287(ctx, c);
                    break;
                case 288:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp288(ctx, c);
                    break;
                case 289:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp289(ctx, c);
                    break;
                case 290:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp290(ctx, c);
                    break;
                case 291:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp291(ctx);
                    break;
                case 292:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp292(ctx, c);
                    break;
                case 293:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp293(ctx, c);
                    break;
                case 294:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp294(ctx, c);
                    break;
                // Op 330 calls this same handleOp296, so 296 and 330 are interchangeable.
                // OpHandlers296 also provides 1007, 1056 and 1057.
                case 296:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers296.handleOp296(ctx, c);
                    break;
                // OpHandlers299 covers 299, 305 and 320; OpHandlers302 covers 302 to 304, 307,
                // 334, 335, 951 and 952. All of these calls pass c.
                case 299:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers299.handleOp299(ctx, c);
                    break;
                case 300:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp300(ctx, c);
                    break;
                case 301:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp301(ctx, c);
                    break;
                case 302:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers302.handleOp302(ctx, c);
                    break;
                case 303:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers302.handleOp303(ctx, c);
                    break;
                case 304:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers302.handleOp304(ctx, c);
                    break;
                case 305:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers299.handleOp305(ctx, c);
                    break;
                case 306:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp306(ctx, c);
                    break;
                case 307:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers302.handleOp307(ctx, c);
                    break;
                // OpHandlers316 is written without a package and is not imported, so Java resolves
                // it in this class's own package. The same holds for OpHandlers96, OpHandlers1014,
                // ProxyOps and DebugProfiler.
                case 316:
                    OpHandlers316.handleOp316(ctx);
                    break;
                case 317:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp317(ctx, c);
                    break;
                case 318:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp318(ctx, c);
                    break;
                case 319:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp319(ctx, c);
                    break;
                case 320:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers299.handleOp320(ctx, c);
                    break;
                // OpHandlers321 serves 321, 322, 500 and 991 with c, and 502 and 503 with ctx
                // only.
                case 321:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers321.handleOp321(ctx, c);
                    break;
                case 322:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers321.handleOp322(ctx, c);
                    break;
                case 324:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp324(ctx, c);
                    break;
                case 325:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp325(ctx, c);
                    break;
                case 326:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp326(ctx, c);
                    break;
                case 327:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp327(ctx, c);
                    break;
                case 330:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers296.handleOp296(ctx, c);
                    break;
                // OpHandlers332 covers 332, 333, 336, 337, 452 to 456, 465 to 468, 481, 482, 521,
                // 1079, 1081, 1094 and 1096 to 1098. Only 336, 337, 1081 and 1096 to 1098 pass c.
                case 332:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp332(ctx);
                    break;
                case 333:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp333(ctx);
                    break;
                case 334:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers302.handleOp334(ctx, c);
                    break;
                case 335:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers302.handleOp335(ctx, c);
                    break;
                case 336:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp336(ctx, c);
                    break;
                case 337:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp337(ctx, c);
                    break;
                case 398:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp398(ctx);
                    break;
                case 399:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp399(ctx);
                    break;
                case 400:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp400(ctx);
                    break;
                case 401:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp401(ctx);
                    break;
                case 402:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp402(ctx);
                    break;
                case 403:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp403(ctx);
                    break;
                case 404:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp404(ctx);
                    break;
                case 437:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp437(ctx);
                    break;
                case 438:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp438(ctx);
                    break;
                // Op 439 sits inside the OpHandlers89 run but is routed to OpHandlers439 with c,
                // so renumbering that run must leave it out.
                case 439:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers439.handleOp439(ctx, c);
                    break;
                case 440:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp440(ctx);
                    break;
                case 441:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp441(ctx);
                    break;
                case 442:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp442(ctx);
                    break;
                case 443:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp443(ctx, c);
                    break;
                // ViewNodeFunctions is reached from 444 and 696, both with c.
                case 444:
                    com.valdanor.pinduoduo.m2.m2function.ViewNodeFunctions.handleOp444(ctx, c);
                    break;
                case 445:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp445(ctx, c);
                    break;
                case 446:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp446(ctx, c);
                    break;
                case 447:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp447(ctx, c);
                    break;
                case 452:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp452(ctx);
                    break;
                case 453:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp453(ctx);
                    break;
                case 454:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp454(ctx);
                    break;
                case 455:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp455(ctx);
                    break;
                case 456:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp456(ctx);
                    break;
                case 462:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp462(ctx, c);
                    break;
                case 463:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp463(ctx, c);
                    break;
                case 464:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp464(ctx, c);
                    break;
                case 465:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp465(ctx);
                    break;
                case 466:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp466(ctx);
                    break;
                case 467:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp467(ctx);
                    break;
                case 468:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp468(ctx);
                    break;
                case 469:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp469(ctx);
                    break;
                // OpHandlers475 serves 475, 703, 704, 706, 707 and 758. Op 705, between them, goes
                // to ViewOps instead.
                case 475:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers475.handleOp475(ctx, c);
                    break;
                case 481:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp481(ctx);
                    break;
                case 482:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp482(ctx);
                    break;
                case 483:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp483(ctx, c);
                    break;
                case 484:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp484(ctx, c);
                    break;
                case 485:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp485(ctx, c);
                    break;
                case 486:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp486(ctx, c);
                    break;
                case 487:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp487(ctx, c);
                    break;
                case 488:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp488(ctx, c);
                    break;
                case 489:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp489(ctx, c);
                    break;
                case 490:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp490(ctx, c);
                    break;
                // OpHandlers491 serves 491, 499, 967, 989, 993, 1065 and 1071, each with c.
                case 491:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers491.handleOp491(ctx, c);
                    break;
                // OpHandlers492: 492 and 493 take c, while 494 to 498 take ctx only.
                case 492:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers492.handleOp492(ctx, c);
                    break;
                case 493:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers492.handleOp493(ctx, c);
                    break;
                case 494:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers492.handleOp494(ctx);
                    break;
                case 495:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers492.handleOp495(ctx);
                    break;
                case 496:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers492.handleOp496(ctx);
                    break;
                case 497:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers492.handleOp497(ctx);
                    break;
                case 498:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers492.handleOp498(ctx);
                    break;
                case 499:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers491.handleOp499(ctx, c);
                    break;
                case 500:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers321.handleOp500(ctx, c);
                    break;
                case 501:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp501(ctx, c);
                    break;
                case 502:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers321.handleOp502(ctx);
                    break;
                case 503:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers321.handleOp503(ctx);
                    break;
                // ViewOps provides 504, 505 and 705, each called with c.
                case 504:
                    com.valdanor.pinduoduo.lego.v8.view.ops.ViewOps.handleOp504(ctx, c);
                    break;
                case 505:
                    com.valdanor.pinduoduo.lego.v8.view.ops.ViewOps.handleOp505(ctx, c);
                    break;
                case 506:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp506(ctx, c);
                    break;
                case 507:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp507(ctx, c);
                    break;
                case 508:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp508(ctx, c);
                    break;
                case 509:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp509(ctx);
                    break;
                case 510:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp510(ctx);
                    break;
                case 511:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp511(ctx);
                    break;
                case 512:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp512(ctx);
                    break;
                case 513:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp513(ctx);
                    break;
                case 514:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp514(ctx);
                    break;
                case 515:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp515(ctx);
                    break;
                case 516:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp516(ctx);
                    break;
                case 517:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp517(ctx);
                    break;
                case 518:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp518(ctx);
                    break;
                case 520:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers200.handleOp520(ctx);
                    break;
                case 521:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp521(ctx);
                    break;
                // OpHandlers522 serves 522, 523, 755, 1054 and 1070, all with c.
                case 522:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers522.handleOp522(ctx, c);
                    break;
                case 523:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers522.handleOp523(ctx, c);
                    break;
                // OpHandlers524 covers 524 to 526 and 533 to 541 with c. Ops 527 to 532 have no
                // case and fall to onNoMatch.
                case 524:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp524(ctx, c);
                    break;
                case 525:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp525(ctx, c);
                    break;
                case 526:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp526(ctx, c);
                    break;
                case 533:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp533(ctx, c);
                    break;
                case 534:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp534(ctx, c);
                    break;
                case 535:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp535(ctx, c);
                    break;
                case 536:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp536(ctx, c);
                    break;
                case 537:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp537(ctx, c);
                    break;
                case 538:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp538(ctx, c);
                    break;
                case 539:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp539(ctx, c);
                    break;
                case 540:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp540(ctx, c);
                    break;
                case 541:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers524.handleOp541(ctx, c);
                    break;
                // ViewBridgeFunctions is reached from 542 to 546, 953 and 955, calling its methods
                // by name with ctx and c.
                case 542:
                    com.valdanor.pinduoduo.m2.m2function.ViewBridgeFunctions.isEnabled(ctx, c);
                    break;
                case 543:
                    com.valdanor.pinduoduo.m2.m2function.ViewBridgeFunctions.refresh(ctx, c);
                    break;
                case 544:
                    com.valdanor.pinduoduo.m2.m2function.ViewBridgeFunctions.getTag(ctx, c);
                    break;
                case 545:
                    com.valdanor.pinduoduo.m2.m2function.ViewBridgeFunctions.setSize(ctx, c);
                    break;
                case 546:
                    com.valdanor.pinduoduo.m2.m2function.ViewBridgeFunctions.flush(ctx, c);
                    break;
                // ProxyOps entries 547 to 549 take ctx only. runScope scope type 11 also calls
                // ProxyOps, through call.
                case 547:
                    ProxyOps.createProxyFunction(ctx);
                    break;
                case 548:
                    ProxyOps.installProxy(ctx);
                    break;
                case 549:
                    ProxyOps.createRevocable(ctx);
                    break;
                // Ops 550 to 563 each map to a different M2Bridge method, but every one of them
                // receives op, so a single bridge method could tell codes apart if it were shared.
                case 550:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callSingle(op, ctx, c);
                    break;
                case 551:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callTriple(op, ctx, c);
                    break;
                case 552:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callTripleOptional(op, ctx, c);
                    break;
                case 553:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callTripleRequired(op, ctx, c);
                    break;
                case 554:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callPair(op, ctx, c);
                    break;
                case 555:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callPairOptional(op, ctx, c);
                    break;
                case 556:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callQuad(op, ctx, c);
                    break;
                case 557:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callPairOrGroup(op, ctx, c);
                    break;
                case 558:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callSingleOrGroup(op, ctx, c);
                    break;
                case 559:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callSingleOrFlag(op, ctx, c);
                    break;
                case 560:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callPairOrFlag(op, ctx, c);
                    break;
                case 561:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callSingleOrHandle(op, ctx, c);
                    break;
                case 562:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callSingleValue(op, ctx, c);
                    break;
                case 563:
                    com.valdanor.pinduoduo.m2.m2function.M2Bridge.callSingleOrResolve(op, ctx, c);
                    break;
                // Ops 570 to 582 form an unbroken run on OpHandlers570 with ctx only. 568 and 569
                // just before it belong to OpHandlers56.
                case 568:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp568(ctx);
                    break;
                case 569:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp569(ctx);
                    break;
                case 570:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp570(ctx);
                    break;
                case 571:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp571(ctx);
                    break;
                case 572:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp572(ctx);
                    break;
                case 573:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp573(ctx);
                    break;
                case 574:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp574(ctx);
                    break;
                case 575:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp575(ctx);
                    break;
                case 576:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp576(ctx);
                    break;
                case 577:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp577(ctx);
                    break;
                case 578:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp578(ctx);
                    break;
                case 579:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp579(ctx);
                    break;
                case 580:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp580(ctx);
                    break;
                case 581:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp581(ctx);
                    break;
                case 582:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers570.handleOp582(ctx);
                    break;
                case 590:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp590(ctx);
                    break;
                case 591:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp591(ctx);
                    break;
                case 599:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers97.handleOp599(ctx);
                    break;
                case 611:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp611(ctx, c);
                    break;
                case 612:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp612(ctx, c);
                    break;
                case 613:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp613(ctx);
                    break;
                // Logs a warning under the same tag that onNoMatch uses, then still calls
                // onNoMatch. An installed opHandler can therefore claim op 614; without one, this
                // op also produces an error-level log and a reportError after the warning.
                case 614:
                    com.valdanor.pinduoduo.lego.log.LegoLog.warn("LegoV8.M2FunctionManager",
                            "\u4e0d\u652f\u6301preload op\uff0c\u53ef\u4f7f\u7528preloadLDS\u66ff\u6362");
                    onNoMatch(ctx, op, c);
                    break;
                case 615:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp615(ctx, c);
                    break;
                case 616:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp616(ctx, c);
                    break;
                case 617:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp617(ctx, c);
                    break;
                case 618:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp618(ctx, c);
                    break;
                case 619:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp619(ctx, c);
                    break;
                case 628:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers97.handleOp628(ctx);
                    break;
                case 630:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp630(ctx);
                    break;
                case 652:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp652(ctx, c);
                    break;
                case 653:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp653(ctx, c);
                    break;
                case 654:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers130.handleOp654(ctx, c);
                    break;
                case 664:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp664(ctx);
                    break;
                // File operations are split between LegoFileFunctions, with named methods for 665
                // to 667, 670 and 692 to 694, and LegoFileFunctionsOps, with delegates for 668,
                // 669, 691 and 695 plus handleOp954. All of them receive c.
                case 665:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctions.appendFile(ctx, c);
                    break;
                case 666:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctions.writeFile(ctx, c);
                    break;
                case 667:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctions.makeDir(ctx, c);
                    break;
                case 668:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctionsOps.delegateFirst(ctx, c);
                    break;
                case 669:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctionsOps.delegateSecond(ctx, c);
                    break;
                case 670:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctions.fileExists(ctx, c);
                    break;
                // LegoV8DomFunctionsOps covers 671 to 690 and other codes: 671 to 679, 685 and 686
                // pass ctx only, while 680 to 684, 689 and 690 pass c.
                case 671:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp671(ctx);
                    break;
                case 672:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp672(ctx);
                    break;
                case 673:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp673(ctx);
                    break;
                case 674:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp674(ctx);
                    break;
                case 675:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp675(ctx);
                    break;
                case 676:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp676(ctx);
                    break;
                case 677:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp677(ctx);
                    break;
                case 678:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp678(ctx);
                    break;
                case 679:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp679(ctx);
                    break;
                case 680:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp680(ctx, c);
                    break;
                case 681:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp681(ctx, c);
                    break;
                case 682:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp682(ctx, c);
                    break;
                case 683:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp683(ctx, c);
                    break;
                case 684:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp684(ctx, c);
                    break;
                case 685:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp685(ctx);
                    break;
                case 686:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp686(ctx);
                    break;
                // Ops 687 and 688 call handleOp675 and handleOp673, so they act exactly like 675
                // and 673.
                case 687:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp675(ctx);
                    break;
                case 688:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp673(ctx);
                    break;
                case 689:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp689(ctx, c);
                    break;
                case 690:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp690(ctx, c);
                    break;
                case 691:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctionsOps.delegateThird(ctx, c);
                    break;
                case 692:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctions.readFile(ctx, c);
                    break;
                case 693:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctions.hasContent(ctx, c);
                    break;
                case 694:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctions.readFileSync(ctx, c);
                    break;
                case 695:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctionsOps.delegateFourth(ctx, c);
                    break;
                case 696:
                    com.valdanor.pinduoduo.m2.m2function.ViewNodeFunctions.handleOp696(ctx, c);
                    break;
                // AnimationFunctions handles 697 to 702, each with c.
                case 697:
                    com.valdanor.pinduoduo.m2.m2function.AnimationFunctions.handleOp697(ctx, c);
                    break;
                case 698:
                    com.valdanor.pinduoduo.m2.m2function.AnimationFunctions.handleOp698(ctx, c);
                    break;
                case 699:
                    com.valdanor.pinduoduo.m2.m2function.AnimationFunctions.handleOp699(ctx, c);
                    break;
                case 700:
                    com.valdanor.pinduoduo.m2.m2function.AnimationFunctions.handleOp700(ctx, c);
                    break;
                case 701:
                    com.valdanor.pinduoduo.m2.m2function.AnimationFunctions.handleOp701(ctx, c);
                    break;
                case 702:
                    com.valdanor.pinduoduo.m2.m2function.AnimationFunctions.handleOp702(ctx, c);
                    break;
                case 703:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers475.handleOp703(ctx, c);
                    break;
                case 704:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers475.handleOp704(ctx, c);
                    break;
                case 705:
                    com.valdanor.pinduoduo.lego.v8.view.ops.ViewOps.handleOp705(ctx, c);
                    break;
                case 706:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers475.handleOp706(ctx, c);
                    break;
                case 707:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers475.handleOp707(ctx, c);
                    break;
                // OpHandlers738 covers 738 to 740 with c.
                case 738:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers738.handleOp738(ctx, c);
                    break;
                case 739:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers738.handleOp739(ctx, c);
                    break;
                case 740:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers738.handleOp740(ctx, c);
                    break;
                case 749:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp749(ctx, c);
                    break;
                case 754:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp754(ctx, c);
                    break;
                case 755:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers522.handleOp755(ctx, c);
                    break;
                case 756:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp756(ctx);
                    break;
                case 758:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers475.handleOp758(ctx, c);
                    break;
                case 759:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp759(ctx, c);
                    break;
                case 760:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp760(ctx, c);
                    break;
                case 762:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp762(ctx, c);
                    break;
                // OpHandlers763 provides 763 and 1009, both with ctx only.
                case 763:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers763.handleOp763(ctx);
                    break;
                case 764:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp764(ctx, c);
                    break;
                case 765:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp765(ctx, c);
                    break;
                case 766:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp766(ctx, c);
                    break;
                // This second route to handleOp14 gives 767 the same effect as op 14. Op 768 uses
                // a different method of the same class that also receives c.
                case 767:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers14.handleOp14(ctx);
                    break;
                case 768:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers14.handleOp768(ctx, c);
                    break;
                case 769:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp769(ctx, c);
                    break;
                case 770:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp770(ctx);
                    break;
                // OpHandlers96 from this package handles 96, 99, 771 and 929 with ctx only.
                case 771:
                    OpHandlers96.handleOp771(ctx);
                    break;
                case 866:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp866(ctx, c);
                    break;
                case 867:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp867(ctx, c);
                    break;
                case 868:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp868(ctx, c);
                    break;
                case 869:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp869(ctx, c);
                    break;
                case 870:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp870(ctx, c);
                    break;
                case 871:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp871(ctx, c);
                    break;
                case 872:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp872(ctx, c);
                    break;
                case 873:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp873(ctx, c);
                    break;
                case 874:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp874(ctx, c);
                    break;
                // OpHandlers875 in value.ops receives c; it is distinct from OpHandlers876 below.
                case 875:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers875.handleOp875(ctx, c);
                    break;
                // OpHandlers876 serves 876, 877, 879, 881, 883 to 894 and 896 to 905 with ctx
                // only. 878, 880, 882, 895 and 906 have no case and reach onNoMatch.
                case 876:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp876(ctx);
                    break;
                case 877:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp877(ctx);
                    break;
                case 879:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp879(ctx);
                    break;
                case 881:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp881(ctx);
                    break;
                case 883:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp883(ctx);
                    break;
                case 884:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp884(ctx);
                    break;
                case 885:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp885(ctx);
                    break;
                case 886:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp886(ctx);
                    break;
                case 887:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp887(ctx);
                    break;
                case 888:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp888(ctx);
                    break;
                case 889:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp889(ctx);
                    break;
                case 890:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp890(ctx);
                    break;
                case 891:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp891(ctx);
                    break;
                case 892:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp892(ctx);
                    break;
                case 893:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp893(ctx);
                    break;
                case 894:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp894(ctx);
                    break;
                case 896:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp896(ctx);
                    break;
                case 897:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp897(ctx);
                    break;
                case 898:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp898(ctx);
                    break;
                case 899:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp899(ctx);
                    break;
                case 900:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp900(ctx);
                    break;
                case 901:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp901(ctx);
                    break;
                case 902:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp902(ctx);
                    break;
                case 903:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp903(ctx);
                    break;
                case 904:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp904(ctx);
                    break;
                case 905:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers876.handleOp905(ctx);
                    break;
                // OpHandlers907 handles 907, 908 and 1025 to 1030.
                case 907:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers907.handleOp907(ctx);
                    break;
                case 908:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers907.handleOp908(ctx);
                    break;
                case 909:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp909(ctx, c);
                    break;
                case 910:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp910(ctx);
                    break;
                // OpHandlers911 provides 911, 912, 1043, 1044 and 1053.
                case 911:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers911.handleOp911(ctx);
                    break;
                case 912:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers911.handleOp912(ctx);
                    break;
                case 913:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp913(ctx);
                    break;
                case 914:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp914(ctx);
                    break;
                case 929:
                    OpHandlers96.handleOp929(ctx);
                    break;
                // pushValue sets owned on the object returned by getErrorConstructor itself. A
                // later pushLong or pushDouble into the same slot therefore allocates a new
                // JsValue instead of overwriting that shared object.
                case 930:
                    pushValue(ctx.extension.getErrorConstructor(), ctx);
                    break;
                // Op 931 is the one entry in the 930 to 950 block that goes to an ErrorReporter
                // method other than constructNativeError, and it also passes c.
                case 931:
                    com.valdanor.pinduoduo.m2.m2function.ErrorReporter.throwTypeError(ctx, c);
                    break;
                case 932:
                    pushValue(ctx.extension.getErrorPrototype(), ctx);
                    break;
                // Ops 933 to 950 come in triples that share one array index: push constructor,
                // construct, push prototype. The indices run 4, 1, 0, 2, 3, 5. For example, 942
                // pushes getNativeErrorConstructors()[2], 943 calls constructNativeError with 2,
                // and 944 pushes getNativeErrorPrototypes()[2]. Changing an index in one case
                // without the other two breaks that pairing.
                case 933:
                    pushValue(ctx.extension.getNativeErrorConstructors()[4], ctx);
                    break;
                case 934:
                    com.valdanor.pinduoduo.m2.m2function.ErrorReporter.constructNativeError(ctx, 4, c);
                    break;
                case 935:
                    pushValue(ctx.extension.getNativeErrorPrototypes()[4], ctx);
                    break;
                case 936:
                    pushValue(ctx.extension.getNativeErrorConstructors()[1], ctx);
                    break;
                case 937:
                    com.valdanor.pinduoduo.m2.m2function.ErrorReporter.constructNativeError(ctx, 1, c);
                    break;
                case 938:
                    pushValue(ctx.extension.getNativeErrorPrototypes()[1], ctx);
                    break;
                case 939:
                    pushValue(ctx.extension.getNativeErrorConstructors()[0], ctx);
                    break;
                case 940:
                    com.valdanor.pinduoduo.m2.m2function.ErrorReporter.constructNativeError(ctx, 0, c);
                    break;
                case 941:
                    pushValue(ctx.extension.getNativeErrorPrototypes()[0], ctx);
                    break;
                case 942:
                    pushValue(ctx.extension.getNativeErrorConstructors()[2], ctx);
                    break;
                case 943:
                    com.valdanor.pinduoduo.m2.m2function.ErrorReporter.constructNativeError(ctx, 2, c);
                    break;
                case 944:
                    pushValue(ctx.extension.getNativeErrorPrototypes()[2], ctx);
                    break;
                case 945:
                    pushValue(ctx.extension.getNativeErrorConstructors()[3], ctx);
                    break;
                case 946:
                    com.valdanor.pinduoduo.m2.m2function.ErrorReporter.constructNativeError(ctx, 3, c);
                    break;
                case 947:
                    pushValue(ctx.extension.getNativeErrorPrototypes()[3], ctx);
                    break;
                case 948:
                    pushValue(ctx.extension.getNativeErrorConstructors()[5], ctx);
                    break;
                case 949:
                    com.valdanor.pinduoduo.m2.m2function.ErrorReporter.constructNativeError(ctx, 5, c);
                    break;
                case 950:
                    pushValue(ctx.extension.getNativeErrorPrototypes()[5], ctx);
                    break;
                // Ops 951 and 952 belong to OpHandlers302 together with 302 to 304, 307, 334 and
                // 335.
                case 951:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers302.handleOp951(ctx, c);
                    break;
                case 952:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers302.handleOp952(ctx, c);
                    break;
                case 953:
                    com.valdanor.pinduoduo.m2.m2function.ViewBridgeFunctions.getStyle(ctx, c);
                    break;
                case 954:
                    com.valdanor.pinduoduo.m2.m2function.LegoFileFunctionsOps.handleOp954(ctx, c);
                    break;
                case 955:
                    com.valdanor.pinduoduo.m2.m2function.ViewBridgeFunctions.getData(ctx, c);
                    break;
                case 956:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp956(ctx, c);
                    break;
                case 957:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp957(ctx, c);
                    break;
                case 959:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp959(ctx, c);
                    break;
                // ComponentFunctions handles 960 to 964, and CustomViewFunctions handles 968 to
                // 971, all with c. Op 967 between them goes to OpHandlers491.
                case 960:
                    com.valdanor.pinduoduo.m2.m2function.ComponentFunctions.handleOp960(ctx, c);
                    break;
                case 961:
                    com.valdanor.pinduoduo.m2.m2function.ComponentFunctions.handleOp961(ctx, c);
                    break;
                case 962:
                    com.valdanor.pinduoduo.m2.m2function.ComponentFunctions.handleOp962(ctx, c);
                    break;
                case 963:
                    com.valdanor.pinduoduo.m2.m2function.ComponentFunctions.handleOp963(ctx, c);
                    break;
                case 964:
                    com.valdanor.pinduoduo.m2.m2function.ComponentFunctions.handleOp964(ctx, c);
                    break;
                case 965:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp965(ctx, c);
                    break;
                case 966:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp966(ctx, c);
                    break;
                case 967:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers491.handleOp967(ctx, c);
                    break;
                case 968:
                    com.valdanor.pinduoduo.m2.m2function.CustomViewFunctions.handleOp968(ctx, c);
                    break;
                case 969:
                    com.valdanor.pinduoduo.m2.m2function.CustomViewFunctions.handleOp969(ctx, c);
                    break;
                case 970:
                    com.valdanor.pinduoduo.m2.m2function.CustomViewFunctions.handleOp970(ctx, c);
                    break;
                case 971:
                    com.valdanor.pinduoduo.m2.m2function.CustomViewFunctions.handleOp971(ctx, c);
                    break;
                // StyleApplier is reached from 975, 976 and 1067 to 1069, always with c.
                case 975:
                    StyleApplier.handleOp975(ctx, c);
                    break;
                case 976:
                    StyleApplier.handleOp976(ctx, c);
                    break;
                case 977:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp977(ctx, c);
                    break;
                case 978:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp978(ctx, c);
                    break;
                // Ops 979 to 988 form an unbroken run on OpHandlers979 with ctx only.
                case 979:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp979(ctx);
                    break;
                case 980:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp980(ctx);
                    break;
                case 981:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp981(ctx);
                    break;
                case 982:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp982(ctx);
                    break;
                case 983:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp983(ctx);
                    break;
                case 984:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp984(ctx);
                    break;
                case 985:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp985(ctx);
                    break;
                case 986:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp986(ctx);
                    break;
                case 987:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp987(ctx);
                    break;
                case 988:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers979.handleOp988(ctx);
                    break;
                case 989:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers491.handleOp989(ctx, c);
                    break;
                // Op 990 calls handleOp508, so it produces the same effect as op 508.
                case 990:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp508(ctx, c);
                    break;
                case 991:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers321.handleOp991(ctx, c);
                    break;
                case 992:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp992(ctx, c);
                    break;
                case 993:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers491.handleOp993(ctx, c);
                    break;
                case 994:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp994(ctx, c);
                    break;
                case 995:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp995(ctx, c);
                    break;
                case 996:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp996(ctx, c);
                    break;
                case 997:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp997(ctx, c);
                    break;
                case 998:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp998(ctx, c);
                    break;
                case 999:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp999(ctx, c);
                    break;
                case 1000:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1000(ctx, c);
                    break;
                case 1001:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1001(ctx, c);
                    break;
                // These four profiler control calls are exactly the ops excluded from the tracer
                // checks before and after the switch, so they never record events of kinds 2 or 3
                // themselves.
                case 1002:
                    DebugProfiler.startProfile(ctx, c);
                    break;
                case 1003:
                    DebugProfiler.stopProfile(ctx, c);
                    break;
                case 1004:
                    DebugProfiler.enterProfileScope(ctx, c);
                    break;
                case 1005:
                    DebugProfiler.exitProfileScope(ctx, c);
                    break;
                // Op 1006 passes only ctx to ErrorReporter.appendStackTrace.
                case 1006:
                    com.valdanor.pinduoduo.m2.m2function.ErrorReporter.appendStackTrace(ctx);
                    break;
                case 1007:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers296.handleOp1007(ctx, c);
                    break;
                case 1008:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp1008(ctx, c);
                    break;
                case 1009:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers763.handleOp1009(ctx);
                    break;
                case 1010:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1010(ctx);
                    break;
                case 1011:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers87.handleOp1011(ctx, c);
                    break;
                case 1013:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1013(ctx, c);
                    break;
                case 1014:
                    OpHandlers1014.handleOp1014(ctx, c);
                    break;
                // handleOp1015 receives neither ctx nor c, so nothing about this execute call
                // reaches it unless that method reads state of its own.
                case 1015:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1015();
                    break;
                // Ops 1016 to 1024 form an unbroken run on OpHandlers1016, all with c.
                case 1016:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1016(ctx, c);
                    break;
                case 1017:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1017(ctx, c);
                    break;
                case 1018:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1018(ctx, c);
                    break;
                case 1019:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1019(ctx, c);
                    break;
                case 1020:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1020(ctx, c);
                    break;
                case 1021:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1021(ctx, c);
                    break;
                case 1022:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1022(ctx, c);
                    break;
                case 1023:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1023(ctx, c);
                    break;
                case 1024:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers1016.handleOp1024(ctx, c);
                    break;
                case 1025:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers907.handleOp1025(ctx);
                    break;
                case 1026:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers907.handleOp1026(ctx);
                    break;
                case 1027:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers907.handleOp1027(ctx);
                    break;
                case 1028:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers907.handleOp1028(ctx);
                    break;
                case 1029:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers907.handleOp1029(ctx);
                    break;
                case 1030:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers907.handleOp1030(ctx);
                    break;
                case 1034:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp1034(ctx);
                    break;
                case 1035:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp1035(ctx);
                    break;
                case 1036:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp1036(ctx);
                    break;
                case 1037:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp1037(ctx);
                    break;
                case 1038:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp1038(ctx);
                    break;
                case 1039:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp1039(ctx);
                    break;
                case 1040:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp1040(ctx);
                    break;
                case 1043:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers911.handleOp1043(ctx);
                    break;
                case 1044:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers911.handleOp1044(ctx);
                    break;
                // These codes are accepted and do nothing: they never reach onNoMatch, and the
                // result slot keeps whatever it already held. With tracing on, they still record
                // begin and end events.
                case 1045:
                case 1046:
                case 1047:
                case 1048:
                case 1049:
                case 1050:
                case 1066:
                    break;
                // Op 1051 reuses handleOp437, so it behaves like 437.
                case 1051:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp437(ctx);
                    break;
                case 1052:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers89.handleOp1052(ctx);
                    break;
                case 1053:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers911.handleOp1053(ctx);
                    break;
                case 1054:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers522.handleOp1054(ctx, c);
                    break;
                case 1056:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers296.handleOp1056(ctx, c);
                    break;
                case 1057:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers296.handleOp1057(ctx, c);
                    break;
                // Ops 1058, 1059, 1080, 1084 to 1087, 1093, 1095 and 1099 to 1101 call onNoMatch
                // explicitly. Since they are all below 2048, the default branch would do the same,
                // so these cases have the same effect as having no case at all.
                case 1058:
                    onNoMatch(ctx, op, c);
                    break;
                case 1059:
                    onNoMatch(ctx, op, c);
                    break;
                // Ops 1060 and 1061 call methods on ctx.m2Runtime, passing ctx back in.
                case 1060:
                    ctx.m2Runtime.dumpLog(ctx);
                    break;
                case 1061:
                    ctx.m2Runtime.reset(ctx);
                    break;
                case 1064:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp1064(ctx, c);
                    break;
                case 1065:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers491.handleOp1065(ctx, c);
                    break;
                case 1067:
                    StyleApplier.handleOp1067(ctx, c);
                    break;
                case 1068:
                    StyleApplier.handleOp1068(ctx, c);
                    break;
                case 1069:
                    StyleApplier.handleOp1069(ctx, c);
                    break;
                case 1070:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers522.handleOp1070(ctx, c);
                    break;
                case 1071:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers491.handleOp1071(ctx, c);
                    break;
                case 1076:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp1076(ctx, c);
                    break;
                case 1077:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1077(ctx, c);
                    break;
                case 1078:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1078(ctx, c);
                    break;
                case 1079:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp1079(ctx);
                    break;
                case 1080:
                    onNoMatch(ctx, op, c);
                    break;
                case 1081:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp1081(ctx, c);
                    break;
                case 1082:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1082(ctx);
                    break;
                case 1083:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1083(ctx);
                    break;
                case 1084:
                    onNoMatch(ctx, op, c);
                    break;
                case 1085:
                    onNoMatch(ctx, op, c);
                    break;
                case 1086:
                    onNoMatch(ctx, op, c);
                    break;
                case 1087:
                    onNoMatch(ctx, op, c);
                    break;
                case 1088:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1088(ctx, c);
                    break;
                case 1089:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1089(ctx, c);
                    break;
                case 1090:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1090(ctx, c);
                    break;
                case 1091:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1091(ctx, c);
                    break;
                case 1092:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1092(ctx, c);
                    break;
                case 1093:
                    onNoMatch(ctx, op, c);
                    break;
                case 1094:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp1094(ctx);
                    break;
                case 1095:
                    onNoMatch(ctx, op, c);
                    break;
                case 1096:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp1096(ctx, c);
                    break;
                case 1097:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp1097(ctx, c);
                    break;
                case 1098:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers332.handleOp1098(ctx, c);
                    break;
                case 1099:
                    onNoMatch(ctx, op, c);
                    break;
                case 1100:
                    onNoMatch(ctx, op, c);
                    break;
                case 1101:
                    onNoMatch(ctx, op, c);
                    break;
                case 1102:
                    com.valdanor.pinduoduo.lego.v8.ops.OpHandlers130.handleOp1102(ctx, c);
                    break;
                case 1105:
                    com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctionsOps.handleOp1105(ctx, c);
                    break;
                case 1106:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp1106(ctx, c);
                    break;
                case 1107:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers279.handleOp1107(ctx, c);
                    break;
                case 1112:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1112(ctx, c);
                    break;
                case 1113:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1113(ctx, c);
                    break;
                case 1114:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp1114(ctx, c);
                    break;
                // Op 35 goes to FlashHelper with c, while 36 goes to M2Functions2Ops with ctx
                // only.
                case 35:
                    com.valdanor.pinduoduo.m2.m2function.FlashHelper.handleOp35(ctx, c);
                    break;
                case 36:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp36(ctx);
                    break;
                case 37:
                    NativeStyleApplier.handleOp37(ctx);
                    break;
                case 38:
                    NativeStyleApplier.handleOp38(ctx);
                    break;
                case 39:
                    NativeStyleApplier.handleOp39(ctx);
                    break;
                case 40:
                    NativeStyleApplier.handleOp40(ctx);
                    break;
                case 95:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp95(ctx);
                    break;
                case 96:
                    OpHandlers96.handleOp96(ctx);
                    break;
                case 97:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers97.handleOp97(ctx);
                    break;
                case 98:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp98(ctx);
                    break;
                case 99:
                    OpHandlers96.handleOp99(ctx);
                    break;
                case 100:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers97.handleOp100(ctx);
                    break;
                case 101:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp101(ctx);
                    break;
                case 102:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp102(ctx);
                    break;
                case 106:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp106(ctx);
                    break;
                case 107:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp107(ctx);
                    break;
                case 108:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp108(ctx);
                    break;
                case 109:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp109(ctx);
                    break;
                case 110:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp110(ctx);
                    break;
                case 111:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp111(ctx);
                    break;
                case 113:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp113(ctx);
                    break;
                case 114:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp114(ctx);
                    break;
                case 115:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp115(ctx);
                    break;
                case 121:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp121(ctx);
                    break;
                case 122:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp122(ctx);
                    break;
                case 123:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers56.handleOp123(ctx);
                    break;
                case 124:
                    NativeStyleApplier.handleOp124(ctx);
                    break;
                // Ops 141 and 142 use M2Functions2Ops. Ops 143 to 146 open the OpHandlers143
                // group, which also serves 291, 446, 590, 664, 959, 965, 966, 978, 999, 1008 and
                // 1064; of those, 291, 590 and 664 pass ctx only.
                case 141:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp141(ctx, c);
                    break;
                case 142:
                    com.valdanor.pinduoduo.m2.m2function.M2Functions2Ops.handleOp142(ctx, c);
                    break;
                case 143:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp143(ctx, c);
                    break;
                case 144:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp144(ctx, c);
                    break;
                case 145:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp145(ctx, c);
                    break;
                case 146:
                    com.valdanor.pinduoduo.m2.m2function.OpHandlers143.handleOp146(ctx, c);
                    break;
                // OpHandlers161 covers 161 to 163 here, plus 166 earlier in the switch.
                case 161:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers161.handleOp161(ctx);
                    break;
                case 162:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers161.handleOp162(ctx);
                    break;
                case 163:
                    com.valdanor.pinduoduo.m2.value.ops.OpHandlers161.handleOp163(ctx);
                    break;
                default:
                    // ops from 2048 up are registered script functions
                    if (op >= 2048) {
                        // Looks the op up by its own number, so a function registered as 2050 is
                        // reached by op 2050. When ctx.m2Functions is null, the result is treated
                        // the same as a missing entry.
                        com.valdanor.pinduoduo.m2.m2function.V8Callback fn =
                                ctx.m2Functions != null ? ctx.m2Functions.get(op) : null;
                        if (fn == null) {
                            // Reports the error through index 4, the same index that ops 933 to
                            // 935 use. The message is the op followed by the fixed text, for
                            // example "2049 is not a function".
                            com.valdanor.pinduoduo.m2.m2function.ErrorReporter.throwNativeError(ctx, 4, op + " is not a function");
                        } else {
                            // The registered function runs with the sp and pc stored at the top of
                            // execute, so its getArg and push calls use the same non-strict layout
                            // as built-in handlers.
                            fn.invoke(ctx, c);
                        }
                    } else {
                        // Any op below 2048 without a case ends up here, for example 12, 282 or
                        // 519.
                        onNoMatch(ctx, op, c);
                    }
                    break;
            }
        } finally {

            // Mirrors the opening tracer check with kind 3. Because it sits in the finally block,
            // it runs after normal completion, a break, or an exception from the handler.
            if (ctx.tracer.enabled) {
                switch (op) {
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                        break;
                    default:
                        DebugProfiler.recordEvent("0", op, 3, ctx.tracer);
                        break;
                }
            }

        }
    }

    /**
     * Called by the default branch and by several explicit cases. If an installed opHandler
     * returns true from interceptOp, nothing is logged or reported. Otherwise the op is logged at
     * error level through c's logger and passed to ctx.reportError. The method always returns
     * normally, so execute continues to its finally block. When no handler intercepts, c must be
     * non-null.
     */
    public static void onNoMatch(ExpressionContext ctx, int op, LegoContext c) {
        String message;
        // The || short-circuit means interceptOp is called only when a handler is installed. A
        // false result, like a missing handler, leads to the report.
        if (opHandler == null || !opHandler.interceptOp(ctx, op, c)) {
            message = "no match case found for op " + op;
            c.getLogger().error("LegoV8.M2FunctionManager", message);
            // The RuntimeException carries the same text, for example "no match case found for op
            // 12". It is built only to hand to reportError and is never thrown here.
            ctx.reportError(message, new RuntimeException(message));
        }
    }

    /**
     * Writes a long into the result slot slots[pc + savedDepth]. If the JsValue already there is
     * owned, it is replaced with a new JsValue, so the old object is not changed. If it is not
     * owned, the existing object is reused and only longValue and type 4 are written. For example,
     * after pushValue has put an object in slot 13, pushLong(5, ctx) leaves that object untouched
     * and installs a new one.
     */
    public static void pushLong(long v, ExpressionContext ctx) {
        JsValue value = ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth];
        if (value.owned) {
            JsValue newValue = new JsValue(v);
            // The replacement is owned only when the slot held the JsValue.UNDEFINED object. In
            // every other case it is not owned, so the next pushLong or pushDouble into this slot
            // reuses it in place without allocating.
            newValue.owned = value == JsValue.UNDEFINED;
            ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth] = newValue;
        } else {
            // Only longValue and type are written, so other fields left on the reused object, such
            // as parent or payload, keep their previous contents.
            value.longValue = v;
            value.type = 4;
        }
    }

    /**
     * Follows the same owned-or-reuse rule as pushLong, but writes doubleValue and type 3. A slot
     * filled by pushLong with an unowned value is turned into a double in place.
     */
    public static void pushDouble(double v, ExpressionContext ctx) {
        JsValue value = ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth];
        if (value.owned) {
            JsValue newValue = new JsValue(v);
            newValue.owned = value == JsValue.UNDEFINED;
            ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth] = newValue;
        } else {
            value.doubleValue = v;
            value.type = 3;
        }
    }

    /**
     * A null string becomes undefined. Otherwise a new JsValue is always allocated; the current
     * slot content is neither reused nor checked for ownership. Its parent comes from the string
     * prototype supplied by ctx.getAccessor().
     */
    public static void pushString(String v, ExpressionContext ctx) {
        if (v == null) {
            pushUndefined(ctx);
            return;
        }
        JsValue value = new JsValue(v);
        value.parent = ctx.getAccessor().getStringPrototype(ctx);
        ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth] = value;
    }

    /**
     * Stores the shared TRUE or FALSE object with no allocation and no change to any owned flag.
     */
    public static void pushBoolean(boolean v, ExpressionContext ctx) {
        ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth] = v ? JsValue.TRUE : JsValue.FALSE;
    }

    /**
     * A null map becomes undefined. Otherwise a new JsValue of type 6 wraps the map v through a
     * fresh PropertyTable and setMap, with the object prototype from ctx.extension as its parent.
     */
    public static void pushTable(Map<Object, JsValue> v, ExpressionContext ctx) {
        if (v == null) {
            pushUndefined(ctx);
            return;
        }
        JsValue[] stack = ctx.runtimeState.slots;
        int index = ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth;
        JsValue luaValue = new JsValue();
        stack[index] = luaValue;
        luaValue.table = new BaseTValue.PropertyTable();
        luaValue.getPropertyTable().setMap(v);
        luaValue.type = 6;
        luaValue.parent = ctx.extension.getObjectPrototype();
    }

    /**
     * Stores the given object itself, not a new one, and marks it owned. The flag is set on the
     * caller's object, including shared objects such as the prototypes pushed by ops 930 to 950.
     * After that, a pushLong or pushDouble into the slot replaces the object instead of mutating
     * it.
     */
    public static void pushValue(JsValue value, ExpressionContext ctx) {
        if (value == null) {
            pushUndefined(ctx);
            return;
        }
        value.owned = true;
        ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth] = value;
    }

    /**
     * A null wrapper becomes undefined. Otherwise a new type 11 JsValue carries the JavaWrapper in
     * payload, with the function prototype from ctx.extension as its parent.
     */
    public static void pushFunction(JavaWrapper f, ExpressionContext ctx) {
        if (f == null) {
            pushUndefined(ctx);
            return;
        }
        JsValue[] stack = ctx.runtimeState.slots;
        int index = ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth;
        JsValue luaValue = new JsValue();
        stack[index] = luaValue;
        luaValue.payload = (f);
        luaValue.parent = ctx.extension.getFunctionPrototype();
        luaValue.type = 11;
    }

    /**
     * A null object becomes undefined. Otherwise a new JsValue of type 9 holds v in payload.
     * Unlike pushTable and pushFunction, no parent is assigned.
     */
    public static void pushUserData(Object v, ExpressionContext ctx) {
        if (v == null) {
            pushUndefined(ctx);
            return;
        }
        JsValue[] stack = ctx.runtimeState.slots;
        int index = ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth;
        JsValue luaValue = new JsValue();
        stack[index] = luaValue;
        luaValue.payload = (v);
        luaValue.type = 9;
    }

    /**
     * Every push helper that is given a Java null delegates here, so null references reach scripts
     * as this UNDEFINED object, never as NULL.
     */
    public static void pushUndefined(ExpressionContext ctx) {
        ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth] = JsValue.UNDEFINED;
    }

    /**
     * The only route to the NULL object in this class; no other helper maps its input to it.
     */
    public static void pushNull(ExpressionContext ctx) {
        ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth] = JsValue.NULL;
    }

    /**
     * In strict mode the count is the fp field, which runScope copies from its fp argument.
     * Otherwise it is read two entries below sp in ctx.indexStack: with sp 6, the count is
     * indexStack[4]. execute always takes the second path, because it sets strict to false.
     */
    public static int getArgCount(ExpressionContext ctx) {
        if (ctx.runtimeState.current.strict) {
            return ctx.runtimeState.current.fp;
        }
        return ctx.indexStack[ctx.runtimeState.current.sp - 2];
    }

    /**
     * Reads argument n, counting from zero. n is expected to be below getArgCount, and the method
     * itself does not compare the two.
     */
    public static JsValue getArg(int n, ExpressionContext ctx) {
        if (ctx.runtimeState.current.strict) {
            // In strict mode the arguments sit in consecutive slots right after the result slot.
            // With pc 3 and savedDepth 10, the result is slot 13, argument 0 is slot 14 and
            // argument 1 is slot 15.
            return ctx.runtimeState.slots[ctx.runtimeState.current.pc + ctx.runtimeState.current.savedDepth + 1 + n];
        }
        // In non-strict mode indexStack[sp + n] holds an offset from savedDepth. With sp 6, n 0,
        // indexStack[6] equal to 2 and savedDepth 10, argument 0 is slots[12], so arguments need
        // not be adjacent to each other or to the result slot.
        int idx = ctx.indexStack[ctx.runtimeState.current.sp + n];
        return ctx.runtimeState.slots[ctx.runtimeState.current.savedDepth + idx];
    }

    /**
     * The scope-type counterpart of execute. It restores all five ScriptContext fields from its
     * arguments, strict and fp included, and then picks a native dispatcher by scopeType. Two
     * frame values are kept apart: fp is stored in the ScriptContext, where strict-mode
     * getArgCount reads it, while saved_fp goes to the dispatcher along with varName. currentScope
     * and funcRef are used only by scope type 11.
     */
    public static void runScope(int scopeType, int saved_fp, boolean saved_strict, String varName, int fp, int sp, ExpressionContext ctx, int pc, Object funcRef, JsValue currentScope, boolean inFunction) {

        ScriptContext scriptContext = ctx.runtimeState.current;
        // The fields are set before the switch so the dispatchers' getArg, getArgCount and push
        // calls see this frame rather than whatever execute last stored.
        scriptContext.strict = saved_strict;
        scriptContext.sp = sp;
        scriptContext.pc = pc;
        scriptContext.fp = fp;
        scriptContext.inFunction = inFunction;

        // Scope types 0 to 5, 7, 8 and 10 each go to their own Native dispatcher with saved_fp,
        // varName and ctx. Types 6 and 9 have no dispatcher, and 11 goes to ProxyOps.
        switch (scopeType) {
            case 0:
                NativeStringDispatch.dispatchNative(saved_fp, varName, ctx);
                break;
            case 1:
                NativeNumberDispatch.dispatch(saved_fp, varName, ctx);
                break;
            case 2:
                NativeFunctionDispatch.dispatch(saved_fp, varName, ctx);
                break;
            case 3:
                NativePropertyHandler.handlePropertyOp(saved_fp, varName, ctx);
                break;
            case 4:
                NativeObjectDispatch.dispatch(saved_fp, varName, ctx);
                break;
            case 5:
                NativeArrayHandler.handleArrayOp(saved_fp, varName, ctx);
                break;
            // Type 6 is logged exactly like an unknown type, with the "lego" tag, and runScope
            // returns normally without touching the result slot.
            case 6:
                com.valdanor.pinduoduo.lego.log.LegoLog.error("lego", "nativeScope :" + scopeType + " not do:" + varName);
                break;
            case 7:
                NativeBooleanHandler.handleBooleanOp(saved_fp, varName, ctx);
                break;
            case 8:
                NativeSymbolDispatch.dispatchSymbol(saved_fp, varName, ctx);
                break;
            // Type 9 does nothing and logs nothing, unlike type 6 and unknown types.
            case 9:
                break;
            case 10:
                NativeReflectDispatch.dispatch(saved_fp, varName, ctx);
                break;
            // The only branch that uses currentScope and funcRef, passing them to ProxyOps.call
            // together with saved_fp.
            case 11:
                ProxyOps.call(currentScope, ctx, saved_fp, funcRef);
                break;
            // Any scopeType outside 0 to 11 is logged, for example "nativeScope :12 not do:"
            // followed by varName, and then ignored.
            default:
                com.valdanor.pinduoduo.lego.log.LegoLog.error("lego", "nativeScope :" + scopeType + " not do:" + varName);
                break;
        }

    }

    /**
     * Replaces the process-wide interceptor used by onNoMatch for every ExpressionContext. Passing
     * null turns interception off, so every unmatched op is logged and reported again.
     */
    public static void setHandler(NativeCallback h) {
        opHandler = h;
    }

}
