/*
 * Hands out ids from a block of numbers reserved in t_id. next serves numbers from memory; when
 * the block is used up, readNextRange reads the row (creating it if absent) and advances num by a
 * step with a version-checked update, and flushMemory loads the new block. Unless a fixed step is
 * configured, getStep resizes blocks so that reads aim at about one per minute. next is
 * synchronized, so one instance serves its callers in turn.
 */
package com.cysato.open.id;

import com.cysato.open.id.exception.IdException;
import com.cysato.open.id.ui.model.RangeInfo;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过jdbc生成有序的id
 */
public class JdbcIdGenerate implements IdGenerate {

    private static final Logger log = LoggerFactory.getLogger(JdbcIdGenerate.class);


    /**
     * 系统最大id
     *
     * 2^53 = 9007199254740992
     */
    private static final long SYSTEM_MAX_ID = 9007199254740991L;

    /**
     * Warning threshold set 2,000,000,000,000 below the system maximum.
     */
    private static final long WARN_ID = JdbcIdGenerate.SYSTEM_MAX_ID - 2000000000000L;

    private String category;

    private DataSource dataSource;

    private JdbcIdDao jdbcIdDao ;

    private JdbcIdConfig config ;

    /**
     * 目前是60秒读取一次数据库
     */
    private final int queryDbIntervalS = 60;


    /**
     * 当前可用最大ID
     */
    private Long  maxCacheNum;

    /**
     * 当前id
     */
    private  AtomicLong currentReadNum;

    /**
     * 从数据库中读取到最大的id号
     */
    private long maxNum  = SYSTEM_MAX_ID;

    /**
     * 最后从数据库中读取的时间
     */
    private Long lastReadDbTime;

    /**
     * 当前步长
     */
    private int currentStep ;

    public JdbcIdGenerate(String category, DataSource dataSource , JdbcIdConfig config) {
        this.category = category;
        this.dataSource = dataSource;
        this.config = config;
        this.jdbcIdDao = new JdbcIdDao(dataSource);
    }



    @Override
    public synchronized long next() {
        //如果当前已经读完
        if(maxCacheNum == null || currentReadNum == null || currentReadNum.get() > maxCacheNum){
            // Runs on the first call, or once the counter has passed the block end. A null range
            // means every retry lost the version race.
            log.info("cysato-id load next step range for category : " + category );
            RangeInfo rangeInfo = this.readNextRange();
            if(rangeInfo == null ){
                throw new IdException("cysato-id load table setp to memory error , category : " + category );
            }
            // 刷入内存中
            this.flushMemory(rangeInfo );
        }

        if(maxCacheNum == null || currentReadNum == null || currentReadNum.get() > maxCacheNum ){
            String msg = MessageFormat.format("next id error , currentReadNum : {0} , maxCacheNum : {1}",
                    currentReadNum , maxCacheNum);
            throw new IdException(msg);
        }
        // Returns the current value and advances the counter, so an id rejected by the checks
        // below is still consumed.
        long value = currentReadNum.getAndIncrement();


        if(value > WARN_ID){
            // 这个对于程序来说暂时没有问题， 但是后续面对js的number的前端可能会有精度丢失
            log.warn("cysato-id category : " + category + " is out of : " + WARN_ID + " , please check you system " +
                    "and make a solution , the system max id is : " + SYSTEM_MAX_ID );
        }
        // The checks run after the warning and in order of the system limit, then the database
        // limit. For example, with max_num 100, id 101 throws, and so does every later id in this
        // block.
        if(value > SYSTEM_MAX_ID ){
            throw new IdException("cysato-id category : " + category + " is out of system max id : " + SYSTEM_MAX_ID +
                    " . it will make javascript number error");
        }

        if(value > maxNum){
            throw new IdException("cysato-id category : " + category + " is out of " + maxNum + " on database setting , please check you database");
        }
        return value ;

    }


    /**
     * 读取下一个区间范围
     * @return
     */
    protected RangeInfo  readNextRange(){
        // Step -1 asks getStep for the adaptive size.
        return readNextRange(1 , -1);
    }

    /**
     * 读取固定步长范围
     *
     * @param step
     * @return
     */
    public RangeInfo readRangeByFixStep(int step) {
        if(step <= 0){
            throw new IllegalArgumentException("step must > 0");
        }
        return readNextRange(1 , step);
    }

    /**
     *
     * @param retryTime 重试次数
     * @return
     */
    protected RangeInfo readNextRange(final int retryTime , int step){

        // Attempts are numbered from 1, so the default limit of 150 allows 150 updates before null
        // is returned.
        if(retryTime > config.getRetryTime()){
            log.error("cysato-id update num of category : " + category + " is over max retry time : " + config.getRetryTime());
            return null;
        }
        //从数据库读取版本号和当前值
        IdPO idPO = getOrCreate();

        //数据
        verify(idPO);

        //获取步长
        if(step <= 0){
            // The step is chosen once and passed along on retries, so the adaptive state advances
            // only once per block.
            step = getStep();
        }

        //计算出标记range的Index
        long markerIndex = idPO.getNum() + step ;
        //更新
        boolean updated = jdbcIdDao.updateSquenceNum(category, markerIndex + 1 , idPO.getVersion() , randVersion());
        // Losing the race rereads the row and recurses with the same step; the retry limit bounds
        // the recursion depth.
        if(!updated){
            //只有这里会增加重试次数
            int newRetryTime = retryTime + 1 ;
            log.info("cysato-id update num of category : " + category + " fail , retry time : " + newRetryTime);
            return readNextRange(newRetryTime , step);
        }
        // The block runs from the old num through markerIndex inclusive, while the row moves to
        // markerIndex + 1. For example, num 1 and step 2 give ids 1, 2, 3 and leave the row at 4,
        // so a step of s yields s + 1 ids.
        RangeInfo rangeInfo = new RangeInfo();
        rangeInfo.setCategory(category);
        rangeInfo.setRangeStartNum(idPO.getNum() );
        rangeInfo.setRangeEndNum(markerIndex);
        // A null max_num leaves the generator's current cap unchanged.
        rangeInfo.setIdLimitMaxNum(idPO.getMaxNum());
        return rangeInfo;

    }




    /**
     * 刷入内存中
     * @param range
     */
    protected synchronized void flushMemory( RangeInfo range){
        // The AtomicLong is created once and reused, then reset to the start of each new block.
        if(currentReadNum == null){
            currentReadNum = new AtomicLong();
        }
        currentReadNum.set( range.getRangeStartNum() );
        maxCacheNum = range.getRangeEndNum();
        if(range.getIdLimitMaxNum() != null){
            maxNum = range.getIdLimitMaxNum();
        }
        log.info("cysato-id category : " + category + " load range from database success , start : " + currentReadNum.get() + " , " +
        "step to : " + maxCacheNum + " , end : " + maxNum );
    }




    /**
     * A missing row is inserted with num 1 and a fresh version. If the insert fails, for example
     * because another instance inserted the row first, the row is read again; a result that is
     * still null is rejected by verify.
     */
    protected synchronized IdPO  getOrCreate(){
        IdPO idPO = jdbcIdDao.findByCategory(category);
        if(idPO == null){
            idPO = new IdPO();
            /*
            初始id值为1
           */
            idPO.setNum(1L);
            //设置初始值
            idPO.setVersion(randVersion());
            idPO.setCategory(category);
            try{
                jdbcIdDao.insertCategory(idPO);
            }catch ( Exception e ){
                log.error(e.getMessage() , e);
                //再次从数据库进行读取
                idPO = jdbcIdDao.findByCategory(category);
            }
        }
        return idPO;
    }



    /**
     * 校验数据
     * @param idPO
     */
    protected void verify( IdPO idPO){
        if(idPO == null ){
            throw new IdException("category is empty in database : " + category );
        }
        if(idPO.getNum() == null ){
            throw new IdException("num of category is null : " + category );
        }
        if(idPO.getVersion() == null || "".equals(idPO.getVersion().trim())){
            throw new IdException("version of category is null : " + category );
        }
    }

    /**
     * 获取步长
     * @return
     */
    protected int getStep(){
        // Only -1 (adaptive) and positive steps are valid; 0 and values below -1 throw.
        if(config.getStep() < -1 || config.getStep() == 0){
            throw new IdException("config step error : " + config.getStep());
        }

        // 步长可配
        if(config.getStep() > 0){
            return config.getStep() ;
        }

        // The first adaptive call uses a step of 2 and starts the clock.
        if(lastReadDbTime == null){
            currentStep = 2 ;
            lastReadDbTime = System.currentTimeMillis();
            return currentStep;
        }

        long now = System.currentTimeMillis() ;

        int step = -1;
        //如果时间误差为0
        if(now - lastReadDbTime == 0 ){
            step = 500 ;
        }else if (now - lastReadDbTime > queryDbIntervalS * 1000){
            step = 1 ;
        }else {
            // 以秒为单位计算
            BigDecimal elapsedSeconds = new BigDecimal(now - lastReadDbTime).divide(new BigDecimal(1000) , 3 , BigDecimal.ROUND_HALF_UP);
            double multiple = new BigDecimal(queryDbIntervalS).divide(elapsedSeconds, 2 , BigDecimal.ROUND_HALF_UP).doubleValue();
            // 按读取间隔放大或缩小步长
            step = (int)(currentStep * multiple);
            // The cast truncates, so a product below 1 is raised to 1.
            if(step <= 0){
                step = 1;
            }else if( step > 1000 ){
                // 当前步长不能超过1000
                step = 1000 ;
            }
        }
        log.info("cysato-id category : " + category + " update step . " + currentStep + " -> " + step);
        currentStep = step ;
        lastReadDbTime = now;
        return currentStep;
    }

    /**
     * 随机生成版本号
     * @return
     */
    protected String randVersion(){
        // Takes 18 hex characters of a random UUID, which fits the varchar(20) version column.
        String str = UUID.randomUUID().toString().replace("-", "");

        return str.substring(0, 18);
    }

}
