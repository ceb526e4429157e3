/*
 * Generates 64-bit numeric ids by packing the milliseconds since a fixed epoch, a datacenter id, a
 * machine id and a per-millisecond sequence into one long. The synchronized nextId keeps the last
 * timestamp and sequence for each instance, so ids from one provider keep increasing as long as
 * the clock does not go back.
 */
package com.fast.tool;

public class ID {

    public static IDProvider snowFlake(long datacenterId, long machineId) {
        return new SnowFlakeIDProvider(datacenterId, machineId);
    }

    public static class SnowFlakeIDProvider implements IDProvider {

        private long datacenterId; //数据中心

        private long machineId;    //机器标识

        private long sequence = 0L; //序列号
        private long last = -1L;//上一次时间戳

        private static final long START_STMP = 1480166465631L;

        //每一部分占用的位数
        private static final long SEQUENCE_BIT = 12; //序列号占用的位数
        private static final long MACHINE_BIT = 5;   //机器标识占用的位数
        private static final long DATACENTER_BIT = 5;//数据中心占用的位数

        //每一部分的最大值
        private static final long MAX_DATACENTER_NUM = -1L ^ (-1L << DATACENTER_BIT);
        /**
         * With 5 bits each of these maxima is 31; MAX_SEQUENCE is 4095, the mask that wraps the
         * sequence.
         */
        private static final long MAX_MACHINE_NUM = -1L ^ (-1L << MACHINE_BIT);
        private static final long MAX_SEQUENCE = -1L ^ (-1L << SEQUENCE_BIT);

        //每一部分向左的位移
        private static final long MACHINE_LEFT = SEQUENCE_BIT; // 12
        /**
         * Shifts: machine 12, datacenter 17, timestamp 22, so the timestamp fills bits 22 and up.
         */
        private static final long DATACENTER_LEFT = SEQUENCE_BIT + MACHINE_BIT;
        private static final long TIMESTMP_LEFT = DATACENTER_LEFT + DATACENTER_BIT;

        /**
         * Both ids are shifted as given, so each must lie in 0..31 to stay inside its 5-bit field.
         */
        public SnowFlakeIDProvider(long datacenterId, long machineId) {
            this.datacenterId = datacenterId;
            this.machineId = machineId;
        }

        /**
         *
         * @see IDProvider#id()
         */
        @Override
        public long id() {
            return nextId();
        }

        /**
         * 产生下一个ID
         */
        public synchronized long nextId() {
            long currStmp = getTimeMillis();

            // Throws when the clock reads earlier than the last issued timestamp, so no earlier
            // time value is reused.
            if (currStmp < last) {
                throw new RuntimeException("Clock moved backwards.  Refusing to generate id");
            }

            if (currStmp == last) {
                //相同毫秒内，序列号自增
                sequence = (sequence + 1) & MAX_SEQUENCE;
                //同一毫秒的序列数已经达到最大
                if (sequence == 0L) {
                    // Once the sequence wraps from 4095 to 0, this spins until a later
                    // millisecond, and the id uses that millisecond with sequence 0.
                    currStmp = getNextTimeMillis();
                }
            } else {
                //不同毫秒内，序列号置为0
                sequence = 0L;
            }

            last = currStmp;

            // Subtraction binds tighter than << and | binds loosest; offset 1000, datacenter 1,
            // machine 2, sequence 3 give (1000<<22)|(1<<17)|(2<<12)|3 = 4194443267.
            return (currStmp - START_STMP << TIMESTMP_LEFT //时间戳部分 41位
                    | datacenterId << DATACENTER_LEFT      //数据中心部分 5 位
                    | machineId << MACHINE_LEFT            //机器标识部分 5 位
                    | sequence);                           //序列号部分   12 位
        }

        /**
         * Public and non-final, so a subclass can supply its own clock.
         */
        public long getTimeMillis() {
            return System.currentTimeMillis();
        }

        private long getNextTimeMillis() {
            long mill = getTimeMillis();
            while (mill <= last) {
                mill = getTimeMillis();
            }
            return mill;
        }

    }

    public static interface IDProvider {
        long id();
    }


}
