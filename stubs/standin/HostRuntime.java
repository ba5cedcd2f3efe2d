/* Stand-in for the host (events, caches, the single-node cluster with its locks and messages, the scheduler): in memory and in threads. */
package standin;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheException;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.Node;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.cron.CronExpressionValidator;
import com.atlassian.scheduler.status.JobDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * What runs inside the host: the event publisher (calls the {@link EventListener} methods of the
 * registered objects whose parameter takes the event, in the publishing thread), named caches
 * (least recently used out first, entries expiring as set), a cluster of this one node (not
 * clustered, no node id, no other node to send messages to), its locks, and the scheduler. The
 * scheduler runs each job in a small thread pool at its times: once, every interval from the first
 * run time, or at the times of a cron expression (seconds, minutes, hours, day of month, month, day
 * of week (1 = Sunday) and an optional year; {@code * ? , - /} and names; one of the two day
 * fields {@code ?}); jobs wait until {@link #start()}.
 */
public class HostRuntime implements EventPublisher, CacheManager, ClusterManager, ClusterMessagingService, ClusterLockService,
        SchedulerService, CronExpressionValidator {

    private static final Logger log = LoggerFactory.getLogger(HostRuntime.class);
    private static final int THREADS = 4;

    private final List<Object[]> handlers = new CopyOnWriteArrayList<>(); // {listener, method}
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();
    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();
    private final Map<String, List<ClusterMessageConsumer>> consumers = new ConcurrentHashMap<>();
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private ScheduledExecutorService executor;

    // ---- events

    @Override
    public void register(Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public void unregister(Object listener) {
        handlers.removeIf(handler -> handler[0] == listener);
    }

    @Override
    public void publish(Object event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    log.error("Listener {} failed on {}", method, event, e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
    }

    // ---- caches

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(loader, settings));
    }

    static final class MemoryCache<K, V> implements Cache<K, V> {
        private final CacheLoader<K, V> loader;
        private final long expireAfterAccess;
        private final long expireAfterWrite;
        private final int maxEntries;
        private final LinkedHashMap<K, Object[]> entries = new LinkedHashMap<>(16, 0.75f, true); // {value, written, read}

        MemoryCache(CacheLoader<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            this.expireAfterAccess = settings == null || settings.getExpireAfterAccess() == null ? 0 : settings.getExpireAfterAccess();
            this.expireAfterWrite = settings == null || settings.getExpireAfterWrite() == null ? 0 : settings.getExpireAfterWrite();
            this.maxEntries = settings == null || settings.getMaxEntries() == null ? 0 : settings.getMaxEntries();
        }

        @SuppressWarnings("unchecked")
        private synchronized V live(K key) {
            Object[] entry = entries.get(key);
            long now = System.currentTimeMillis();
            if (entry != null && (expireAfterWrite > 0 && now - (Long) entry[1] > expireAfterWrite
                    || expireAfterAccess > 0 && now - (Long) entry[2] > expireAfterAccess)) {
                entries.remove(key);
                entry = null;
            }
            if (entry == null) {
                return null;
            }
            entry[2] = now;
            return (V) entry[0];
        }

        @Override
        public V get(K key) {
            return loader == null ? live(key) : get(key, () -> loader.load(key));
        }

        @Override
        public V get(K key, Supplier<? extends V> supplier) {
            V value = live(key);
            if (value == null) {
                try {
                    value = supplier.get();
                } catch (CacheException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new CacheException(e);
                }
                if (value != null) {
                    put(key, value);
                }
            }
            return value;
        }

        @Override
        public synchronized void put(K key, V value) {
            long now = System.currentTimeMillis();
            entries.put(key, new Object[] {value, now, now});
            for (Iterator<K> eldest = entries.keySet().iterator(); maxEntries > 0 && entries.size() > maxEntries; ) {
                eldest.next();
                eldest.remove();
            }
        }

        @Override
        public synchronized void remove(K key) {
            entries.remove(key);
        }

        @Override
        public synchronized void removeAll() {
            entries.clear();
        }
    }

    // ---- the cluster of one node

    @Override
    public Collection<Node> findLiveNodes() {
        return new ArrayList<>();
    }

    @Override
    public Set<Node> getAllNodes() {
        return new HashSet<>();
    }

    /** @return null: a host that is not clustered has no node id */
    @Override
    public String getNodeId() {
        return null;
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        consumers.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    @Override
    public void unregisterListener(String channel, ClusterMessageConsumer consumer) {
        consumers.getOrDefault(channel, new ArrayList<>()).remove(consumer);
    }

    /** Goes to the listeners of the other nodes: there are none. */
    @Override
    public void sendRemote(String channel, String message) {
        log.debug("No other node to send '{}' on channel {} to", message, channel);
    }

    @Override
    public ClusterLock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> {
            ReentrantLock lock = new ReentrantLock();
            return new ClusterLock() {
                @Override
                public void lock() {
                    lock.lock();
                }

                @Override
                public void unlock() {
                    lock.unlock();
                }
            };
        });
    }

    // ---- scheduler

    /** A scheduled job; its next run time is null once a one-off run is done. */
    private final class Job implements JobDetails {
        final JobId id;
        final JobConfig config;
        final Cron cron;
        volatile Date next;
        ScheduledFuture<?> future;

        Job(JobId id, JobConfig config, Cron cron) {
            this.id = id;
            this.config = config;
            this.cron = cron;
        }

        @Override
        public Date getNextRunTime() {
            Date date = next;
            return date == null ? null : new Date(date.getTime());
        }
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    /** Replaces any job of that id. */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Schedule schedule = jobConfig.getSchedule();
        Cron cron = null;
        if (schedule.getType() == Schedule.Type.CRON_EXPRESSION) {
            try {
                cron = new Cron(schedule.getCronExpression());
            } catch (IllegalArgumentException e) {
                throw new SchedulerServiceException("Invalid cron expression '" + schedule.getCronExpression() + "'", e);
            }
        }
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig, cron);
        job.next = cron != null ? cron.next(new Date())
                : schedule.getFirstRunTime() != null ? schedule.getFirstRunTime() : new Date();
        jobs.put(jobId, job);
        plan(job);
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        synchronized (this) {
            if (job != null && job.future != null) {
                job.future.cancel(false);
            }
        }
    }

    /** @return the job, or null when none has that id */
    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    private synchronized void plan(Job job) {
        if (executor != null && job.next != null && jobs.get(job.id) == job) {
            job.future = executor.schedule(() -> run(job), Math.max(0, job.next.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
    }

    private void run(Job job) {
        if (jobs.get(job.id) != job) {
            return;
        }
        Date start = new Date();
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        if (runner == null) {
            log.warn("No job runner {} for job {}", job.config.getJobRunnerKey(), job.id);
        } else {
            try {
                log.debug("Job {} ran: {}", job.id, runner.runJob(new JobRunnerRequest() {
                    @Override
                    public JobId getJobId() {
                        return job.id;
                    }

                    @Override
                    public JobConfig getJobConfig() {
                        return job.config;
                    }

                    @Override
                    public Date getStartTime() {
                        return start;
                    }
                }));
            } catch (Throwable e) {
                log.error("Job {} failed", job.id, e);
            }
        }
        long interval = job.config.getSchedule().getIntervalInMillis();
        if (jobs.get(job.id) != job) {
            return;
        } else if (job.cron != null) {
            job.next = job.cron.next(new Date());
        } else if (interval > 0) {
            job.next = new Date(Math.max(System.currentTimeMillis(), job.next.getTime() + interval));
        } else {
            job.next = null;
            jobs.remove(job.id, job);
        }
        plan(job);
    }

    /** Starts the scheduler threads and plans the jobs scheduled so far. */
    public synchronized void start() {
        if (executor == null) {
            AtomicInteger n = new AtomicInteger();
            executor = Executors.newScheduledThreadPool(THREADS, r -> {
                Thread thread = new Thread(r, "host-scheduler-" + n.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
            jobs.values().forEach(this::plan);
        }
    }

    /** Stops the scheduler threads; running jobs are interrupted. */
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public boolean isValid(String cronExpression) {
        try {
            new Cron(cronExpression);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A cron expression of the scheduler, in the host's time zone. */
    static final class Cron {
        private static final List<String> MONTHS = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
        private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");
        private final BitSet seconds;
        private final BitSet minutes;
        private final BitSet hours;
        private final BitSet days;
        private final BitSet months;
        private final BitSet weekdays;
        private final BitSet years;
        private final boolean anyDay;
        private final boolean anyWeekday;

        Cron(String expression) {
            String[] fields = expression.trim().toUpperCase(Locale.ROOT).split("\\s+");
            if (fields.length < 6 || fields.length > 7 || fields[3].equals("?") == fields[5].equals("?")) {
                throw new IllegalArgumentException("Not a cron expression: " + expression);
            }
            seconds = parse(fields[0], 0, 59, null);
            minutes = parse(fields[1], 0, 59, null);
            hours = parse(fields[2], 0, 23, null);
            days = parse(fields[3], 1, 31, null);
            months = parse(fields[4], 1, 12, MONTHS);
            weekdays = parse(fields[5], 1, 7, DAYS);
            years = fields.length == 7 ? parse(fields[6], 1970, 2199, null) : null;
            anyDay = fields[3].equals("?") || fields[3].equals("*");
            anyWeekday = fields[5].equals("?") || fields[5].equals("*");
        }

        /**
         * The special characters L, W and # are not understood: Integer.parseInt fails on them, so
         * the expression is refused and isValid gives false, whereas the host's cron syntax
         * accepts them for the last day, the nearest weekday and the nth weekday of a month.
         */
        private static BitSet parse(String field, int min, int max, List<String> names) {
            BitSet bits = new BitSet();
            for (String part : field.split(",")) {
                int slash = part.indexOf('/');
                String range = slash < 0 ? part : part.substring(0, slash);
                int step = slash < 0 ? 1 : Integer.parseInt(part.substring(slash + 1));
                int dash = range.indexOf('-');
                int from;
                int to;
                if (range.equals("*") || range.equals("?")) {
                    from = min;
                    to = max;
                } else {
                    from = value(dash < 0 ? range : range.substring(0, dash), min, names);
                    to = dash >= 0 ? value(range.substring(dash + 1), min, names) : slash >= 0 ? max : from;
                }
                if (step < 1 || from < min || to > max || from > to) {
                    throw new IllegalArgumentException("Bad cron field: " + field);
                }
                for (int v = from; v <= to; v += step) {
                    bits.set(v);
                }
            }
            return bits;
        }

        private static int value(String text, int min, List<String> names) {
            int index = names == null ? -1 : names.indexOf(text);
            return index >= 0 ? min + index : Integer.parseInt(text);
        }

        /** The first time after the date, or null when there is none. */
        Date next(Date after) {
            ZoneId zone = ZoneId.systemDefault();
            ZonedDateTime t = after.toInstant().atZone(zone).withNano(0).plusSeconds(1);
            for (int guard = 0; guard < 1_000_000; guard++) {
                if (years != null && !years.get(t.getYear())) {
                    int year = years.nextSetBit(t.getYear() + 1);
                    if (year < 0 || year < t.getYear()) {
                        return null;
                    }
                    t = ZonedDateTime.of(year, 1, 1, 0, 0, 0, 0, zone);
                } else if (!months.get(t.getMonthValue())) {
                    t = t.plusMonths(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
                } else if (!(anyDay || days.get(t.getDayOfMonth())) || !(anyWeekday || weekdays.get(t.getDayOfWeek().getValue() % 7 + 1))) {
                    t = t.plusDays(1).truncatedTo(ChronoUnit.DAYS);
                } else if (!hours.get(t.getHour())) {
                    t = t.plusHours(1).truncatedTo(ChronoUnit.HOURS);
                } else if (!minutes.get(t.getMinute())) {
                    t = t.plusMinutes(1).truncatedTo(ChronoUnit.MINUTES);
                } else if (!seconds.get(t.getSecond())) {
                    t = t.plusSeconds(1);
                } else {
                    return Date.from(t.toInstant());
                }
            }
            return null;
        }
    }
}
