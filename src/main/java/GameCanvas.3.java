import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Static, so one value is shared by every GameCanvas instance.
     */
    public static int gameMode;

    public String[] contentLines;
    /**
     * Tutorial step from 1 to 8 that picks the text on page 90; a byte is wide enough for that
     * range.
     */
    public byte deployStage = 0;
    /**
     * Recomputed only when the tutorial page (90) is loaded.
     */
    public boolean hasMoreText;

    // Fills contentLines with the text for the given help, about or tutorial screen
    private void loadHelpText(int page) {
        // Page numbers other than 41, 42, 44 and 90 leave contentLines unchanged.
        switch (page) {
            case 41:
                contentLines = new String[]{
                    "游戏的目标是",
                    "打败对手的将",
                    "军.在游戏开始",
                    "时选定你的将",
                    "军,并不惜代价",
                    "保护好他! 谁先",
                    "击败对手的将",
                    "军谁就赢了!",
                    " ",
                    "所有的武士都",
                    "来自 3 个不同",
                    "的部落, 天界部",
                    "落, 菲尼克斯部",
                    "落和神圣部落.",
                    "每个部落都有",
                    "其独立的武功",
                    "类型.天界部落",
                    "的龙拳, 菲尼克",
                    "斯部落的菲尼",
                    "克斯之剑, 神圣",
                    "部落的无量神",
                    "掌.每个部落的",
                    "武功都有其优",
                    "势和劣势:",
                    "天界部落的龙",
                    "拳专克菲尼克",
                    "斯部落的菲尼",
                    "克斯之剑, 菲尼",
                    "克斯部落的菲",
                    "尼克斯之剑专",
                    "克神圣部落的",
                    "无量神掌, 神圣",
                    "部落的无量神",
                    "掌专克天界部",
                    "落的龙拳, 要玩",
                    "好这个游戏, 你",
                    "必须知道记住",
                    "每个部落的优",
                    "势和劣势, 以及",
                    "他们之间的联",
                    "系. 每隔一段时",
                    "间, 双方都会得",
                    "到相应的补给",
                    "箱子, 每个箱子",
                    "里有不同的物",
                    "品, 有好的物品,",
                    "当然也有坏的.",
                    "",
                    "按键设置",
                    "2 - 上",
                    "4 - 左",
                    "6 - 右",
                    "8 - 下",
                    "5 - 选定"
                };
                break;

            case 42:
                // Empty entries still count as lines, so the four blanks before each label push it
                // further down the list.
                contentLines = new String[]{
                    "",
                    "",
                    "",
                    "",
                    "网址:",
                    "www.gamehub.example",
                    "",
                    "",
                    "",
                    "",
                    "WAP:",
                    "play.gamehub.example"
                };
                break;

            case 44:
                contentLines = new String[]{
                    "本游戏为",
                    "GameHub社区联机",
                    "游戏,可与再线",
                    "好友进行对战,",
                    "请在进行游戏",
                    "前注册GameHub",
                    "账户,此账户还",
                    "可用于登录web/wap",
                    "网站:",
                    "play.gamehub.example",
                    "谢谢你对GameHub",
                    "社区的支持.",
                    ""
                };
                break;

            case 90:
                // Tutorial text for the current tutorial step; other steps keep the previous text
                if (this.deployStage == 1) {
                    contentLines = new String[]{
                        "欢迎你!这个教",
                        "程可以帮助你",
                        "理解如何玩这",
                        "个游戏."
                    };
                } else if (this.deployStage == 2) {
                    contentLines = new String[]{
                        "在游戏开始前,",
                        "你可以在有限",
                        "的时间里洗牌",
                        "三次,结束后按",
                        "'完成'键."
                    };
                } else if (this.deployStage == 3) {
                    contentLines = new String[]{
                        "现在你必须选",
                        "定一个士兵作",
                        "为你的将军,将",
                        "军身穿黄色披",
                        "风,注意!你的将",
                        "军不能死!"
                    };
                } else if (this.deployStage == 4) {
                    contentLines = new String[]{
                        "让我们移动你",
                        "的士兵开始游",
                        "戏吧.按键 5 选定",
                        "你的士兵.然后",
                        "选定你想移动",
                        "的方向."
                    };
                } else if (this.deployStage == 5) {
                    contentLines = new String[]{
                        "当你与敌人相",
                        "遇,战斗就开始",
                        "了!"
                    };
                } else if (this.deployStage == 6) {
                    contentLines = new String[]{
                        "如果双方角色",
                        "为同一类型,将",
                        "会是平局,你需",
                        "要重新选择一",
                        "个新的类型的",
                        "士兵继续决战."
                    };
                } else if (this.deployStage == 7) {
                    contentLines = new String[]{
                        "每 5 个回合,箱子",
                        "里的奖励物品",
                        "会掉落一次.不",
                        "同的奖励物品",
                        "有不同的功能,",
                        "请好好利用他们!"
                    };
                } else if (this.deployStage == 8) {
                    contentLines = new String[]{
                        "就这样吧!让我",
                        "们开始决战吧!"
                    };
                }
                // The four-line threshold decides whether this tutorial text flags more to show:
                // step 2 has five lines, so hasMoreText becomes true, while step 1 has exactly
                // four and leaves it false.
                if (contentLines.length > 4) {
                    hasMoreText = true;
                } else {
                    hasMoreText = false;
                }
                // The tutorial page returns here, and it alone updates hasMoreText; pages 41, 42
                // and 44 leave the flag as it was.
                return;
        }
    }
}
