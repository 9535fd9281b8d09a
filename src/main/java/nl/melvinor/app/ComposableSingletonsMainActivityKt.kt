package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of MainActivity, each wrapped once under its own group key.
@OptIn(ComposeCompilerApi::class)
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Each field is created once, when this object is first used, and every later read returns
     * that same instance. Because the instance does not change, a composable that takes one of
     * these as a content parameter sees an equal argument on each recomposition and can skip that
     * part of its work. The first argument is the group key the returned lambda opens as its
     * restart group whenever it is invoked.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(250260387, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * The false argument leaves the lambda untracked: invoking it records no reader, so callers
     * are not invalidated through it. That matches these fields, since each is a val holding a
     * fixed INSTANCE block. The Int parameter of every entry carries the caller's change flags,
     * and it is passed through unchanged to the wrapped block.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(255817560, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * A Function3 entry takes a RowScope receiver. The block runs inside the scope of the
     * Row-based slot it is passed to, so it can use Row-only modifiers such as weight and align.
     * It can only be handed to a slot whose content parameter declares that receiver.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1430761683, false, `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The number in a field name does not follow the number of the class it wraps. For example,
     * lambda_2 wraps $14, lambda_10 wraps $2, and lambda_100 wraps $3. Match an entry to its block
     * by the class name, not by position or field number.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(211971158, false, `ComposableSingletons$MainActivityKt$36`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1925992831, false, `ComposableSingletons$MainActivityKt$47`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1607093154, false, `ComposableSingletons$MainActivityKt$58`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(511534769, false, `ComposableSingletons$MainActivityKt$69`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1493607804, false, `ComposableSingletons$MainActivityKt$80`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(988351604, false, `ComposableSingletons$MainActivityKt$91`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * These casts are unchecked, which the Suppress on the object covers. The returned
     * ComposableLambda implements the two-argument and three-argument function shapes with untyped
     * parameters. The declared receiver and argument types are therefore enforced only where
     * callers are compiled, not by this cast. Giving a field the wrong arity or receiver for its
     * block is not caught here.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1042709353, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1183113564, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-456920414, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1683625907, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-402740758, false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(99133799, false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2073025758, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1104588555, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1928964385, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(646610681, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(12403735, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1050877997, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1833081530, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-76562761, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1087346836, false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1232181928, false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1345636963, false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_27: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1127068331, false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(500208394, false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(623490060, false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_30: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1549913327, false, `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-661119883, false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_32: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1947668934, false, `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_33: Function2<Composer, Int, Unit> =
        composableLambdaInstance(572599563, false, `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(403598025, false, `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1769706840, false, `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1720280605, false, `ComposableSingletons$MainActivityKt$32`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is one of only two entries, with lambda_95, that take a ColumnScope receiver instead of
     * RowScope. Its block can use Column-only modifiers. It fits only a slot whose content
     * parameter is declared on ColumnScope.
     */
    internal val lambda_37: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1227115132, false, `ComposableSingletons$MainActivityKt$33`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1175821412, false, `ComposableSingletons$MainActivityKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-24408965, false, `ComposableSingletons$MainActivityKt$35`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1990152669, false, `ComposableSingletons$MainActivityKt$37`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(403786305, false, `ComposableSingletons$MainActivityKt$38`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-376050674, false, `ComposableSingletons$MainActivityKt$39`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(37761567, false, `ComposableSingletons$MainActivityKt$40`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Function2 entries take no scope receiver, just the Composer and the change flags. Their
     * slots accept plain composable content with no layout scope.
     */
    internal val lambda_44: Function2<Composer, Int, Unit> =
        composableLambdaInstance(809033594, false, `ComposableSingletons$MainActivityKt$41`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1747507194, false, `ComposableSingletons$MainActivityKt$42`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_46: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1707345709, false, `ComposableSingletons$MainActivityKt$43`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_47: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-579380586, false, `ComposableSingletons$MainActivityKt$44`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_48: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1795375045, false, `ComposableSingletons$MainActivityKt$45`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_49: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1406096206, false, `ComposableSingletons$MainActivityKt$46`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_50: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1792494570, false, `ComposableSingletons$MainActivityKt$48`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1911507760, false, `ComposableSingletons$MainActivityKt$49`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1489548840, false, `ComposableSingletons$MainActivityKt$50`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1230178353, false, `ComposableSingletons$MainActivityKt$51`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_54: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(35892432, false, `ComposableSingletons$MainActivityKt$52`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_55: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(702964953, false, `ComposableSingletons$MainActivityKt$53`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(962335440, false, `ComposableSingletons$MainActivityKt$54`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2066561071, false, `ComposableSingletons$MainActivityKt$55`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_58: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1805924099, false, `ComposableSingletons$MainActivityKt$56`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(56899737, false, `ComposableSingletons$MainActivityKt$57`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-842056364, false, `ComposableSingletons$MainActivityKt$59`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(692642193, false, `ComposableSingletons$MainActivityKt$60`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1901884496, false, `ComposableSingletons$MainActivityKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1461095937, false, `ComposableSingletons$MainActivityKt$62`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-668685633, false, `ComposableSingletons$MainActivityKt$63`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1288681856, false, `ComposableSingletons$MainActivityKt$64`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-593920171, false, `ComposableSingletons$MainActivityKt$65`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_67: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1827035867, false, `ComposableSingletons$MainActivityKt$66`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_68: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(165316633, false, `ComposableSingletons$MainActivityKt$67`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Keys must stay unique within this object, and a key must stay the same for as long as its
     * content is meant to be treated as the same group. If the key changes, the runtime treats the
     * content as a new group and drops the state remembered inside the old one.
     */
    internal val lambda_69: Function2<Composer, Int, Unit> =
        composableLambdaInstance(9231390, false, `ComposableSingletons$MainActivityKt$68`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_70: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-259179473, false, `ComposableSingletons$MainActivityKt$70`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_71: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1533089768, false, `ComposableSingletons$MainActivityKt$71`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_72: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(224537370, false, `ComposableSingletons$MainActivityKt$72`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_73: Function2<Composer, Int, Unit> =
        composableLambdaInstance(68452127, false, `ComposableSingletons$MainActivityKt$73`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_74: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-199958736, false, `ComposableSingletons$MainActivityKt$74`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_75: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1473869031, false, `ComposableSingletons$MainActivityKt$75`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(283758107, false, `ComposableSingletons$MainActivityKt$76`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_77: Function2<Composer, Int, Unit> =
        composableLambdaInstance(127672864, false, `ComposableSingletons$MainActivityKt$77`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_78: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-140737999, false, `ComposableSingletons$MainActivityKt$78`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_79: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1414648294, false, `ComposableSingletons$MainActivityKt$79`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(342978844, false, `ComposableSingletons$MainActivityKt$81`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_81: Function2<Composer, Int, Unit> =
        composableLambdaInstance(186893601, false, `ComposableSingletons$MainActivityKt$82`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_82: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-81517262, false, `ComposableSingletons$MainActivityKt$83`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_83: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1560214259, false, `ComposableSingletons$MainActivityKt$84`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_84: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-549303670, false, `ComposableSingletons$MainActivityKt$85`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_85: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2048928088, false, `ComposableSingletons$MainActivityKt$86`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_86: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(620575097, false, `ComposableSingletons$MainActivityKt$87`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_87: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-784616581, false, `ComposableSingletons$MainActivityKt$88`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_88: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1517694720, false, `ComposableSingletons$MainActivityKt$89`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_89: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1767619439, false, `ComposableSingletons$MainActivityKt$90`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_90: Function2<Composer, Int, Unit> =
        composableLambdaInstance(23108232, false, `ComposableSingletons$MainActivityKt$92`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-329957008, false, `ComposableSingletons$MainActivityKt$93`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2099428622, false, `ComposableSingletons$MainActivityKt$94`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_93: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2082083639, false, `ComposableSingletons$MainActivityKt$95`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_94: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1197347832, false, `ComposableSingletons$MainActivityKt$96`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This is the second ColumnScope entry; the other is lambda_37. Swapping it into a RowScope
     * slot would not type-check at the caller.
     */
    internal val lambda_95: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(933685907, false, `ComposableSingletons$MainActivityKt$97`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1492257449, false, `ComposableSingletons$MainActivityKt$98`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1819700560, false, `ComposableSingletons$MainActivityKt$99`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_98: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(882571823, false, `ComposableSingletons$MainActivityKt$100`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2031187977, false, `ComposableSingletons$MainActivityKt$101`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The last two entries wrap $3 and $4, out of order with the rest of the list. A new entry
     * needs a key not used by any other field here, plus a declared type whose arity and receiver
     * match its block.
     */
    internal val lambda_100: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2009302063, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_101: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2067745690, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
