package cloud.valterel.orbit;

/**
 * Static resource identifiers.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int disconnectButton = 0x7f080095;
        public static int disconnectCard = 0x7f080096;
        public static int statusCard = 0x7f08019b;
        public static int statusText = 0x7f08019e;
        public static int statusDot = 0x7f08019d;
        public static int statusAction = 0x7f08019a;
        public static int statusDetail = 0x7f08019c;
        public static int pairingCard = 0x7f080146;
        public static int pairingStatus = 0x7f080147;
        public static int pairButton = 0x7f080145;
        public static int alarmRecyclerView = 0x7f08004a;
        public static int emptyText = 0x7f0800a8;
        public static int deleteAllButton = 0x7f080087;

        public static int activeAlarmCard = 0x7f080042;
        public static int activeAlarmLabel = 0x7f080043;
        public static int dismissButton = 0x7f080098;
        public static int snooze5 = 0x7f080188;
        public static int snooze10 = 0x7f080185;
        public static int snooze15 = 0x7f080186;
        public static int snooze30 = 0x7f080187;
        public static int stopActiveAlarmButton = 0x7f0801a0;

        public static int alarmCardRoot = 0x7f080046;
        public static int alarmRoot = 0x7f08004b;
        public static int alarmTime = 0x7f08004d;
        public static int alarmDate = 0x7f080047;
        public static int alarmLabel = 0x7f080049;
        public static int alarmSnoozeInfo = 0x7f08004c;
        public static int deleteButton = 0x7f080088;
        public static int alarmDescription = 0x7f080048;
        public static int colorBar = 0x7f080074;
        public static int headerCount = 0x7f0800c9;
        public static int headerTitle = 0x7f0800ca;
        public static int headerArrow = 0x7f0800c8;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001d;
        public static int activity_alarm = 0x7f0b001c;
        public static int item_alarm = 0x7f0b0030;
        public static int item_alarm_header = 0x7f0b0031;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f070094;
        public static int status_card_bg = 0x7f0700e6;
        public static int color_dot = 0x7f070083;
        public static int accent_bar = 0x7f070077;
        public static int alarm_card_bg = 0x7f070078;
        public static int ic_delete = 0x7f070092;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001d;
        public static int alarm_channel_name = 0x7f0f001b;
        public static int planned_alarms = 0x7f0f00b0;
        public static int no_alarms = 0x7f0f00aa;
        public static int dismiss_alarm = 0x7f0f0034;
        public static int delete_all = 0x7f0f0033;
        public static int channel_name = 0x7f0f002d;
        public static int upcoming_channel_name = 0x7f0f00b8;
    }

    public static final class style {
        private style() {}
        public static int Theme_Orbit = 0x7f100274;
    }
}
