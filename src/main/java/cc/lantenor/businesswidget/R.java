package cc.lantenor.businesswidget;

public final class R {
    public static final class layout { public static final int widget = 0x7f030000; }
    public static final class xml { public static final int widget_info = 0x7f060000; }
    public static final class string { public static final int widget_description=0x7f040000, widget_label_hidden=0x7f040001; }
    public static final class style { public static final int WidgetGrowth=0x7f050000, WidgetLabel=0x7f050001, WidgetText=0x7f050002, WidgetValue=0x7f050003; }
    public static final class id {
        public static final int firstPayments=0x7f020000,firstPaymentsGrowth=0x7f020001,firstPaymentsLabel=0x7f020002,firstProfit=0x7f020003,firstProfitGrowth=0x7f020004,firstProfitLabel=0x7f020005,profit=0x7f020006,profitGrowth=0x7f020007,profitLabel=0x7f020008,profitSource=0x7f020009,refresh=0x7f02000a,renewalPayments=0x7f02000b,renewalPaymentsGrowth=0x7f02000c,renewalPaymentsLabel=0x7f02000d,renewalProfit=0x7f02000e,renewalProfitGrowth=0x7f02000f,renewalProfitLabel=0x7f020010,title=0x7f020011,updated=0x7f020012,visitors=0x7f020013,visitorsGrowth=0x7f020014,visitorsLabel=0x7f020015,widgetRoot=0x7f020016;
    }
    public static final class drawable { public static final int ic_back=0x7f010000, ic_external=0x7f010001, ic_query=0x7f010002, ic_refresh=0x7f010003, ic_settings=0x7f010004, ic_trend=0x7f010005, ic_wallet=0x7f010006, widget_icon=0x7f010007; }
}
