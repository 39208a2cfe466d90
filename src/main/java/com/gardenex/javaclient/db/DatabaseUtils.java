/*
 * Static Hibernate access to the client's SQLite database. The static initializer builds one
 * SessionFactory when the class is first used, pointing the connection at gardenex.db under the
 * user's home folder. Each load, query and write method takes the write side of one ReadWriteLock,
 * so these calls run one at a time. Each of them opens its own session and closes it in finally. A
 * HibernateException is logged and rethrown wrapped in SQLException; the write methods first roll
 * back their transaction.
 */
package com.gardenex.javaclient.db;

import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.dto.sync.EFileRecord;
import com.gardenex.javaclient.dto.sync.ESyncExclude;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.dto.FileMetaData;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistry;

public class DatabaseUtils {

    private final static InternalLogger logger = InternalLoggerImpl.getImpl();

    /**
     * The static initializer sets these once. Every per-call session below comes from
     * sessionFactory.
     */
    private static SessionFactory sessionFactory = null;
    private static ServiceRegistry serviceRegistry = null;
    private static Configuration configuration = null;


    /**
     * One long-lived session kept apart from the per-call ones. getSession opens it lazily,
     * newSession replaces it and closeSession closes it.
     */
    private static Session wrSession;


    /**
     * Reads take the write lock as well, so no query overlaps a write or another query.
     */
    private final static ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Opens the shared session on first use and returns the same object on later calls.
     */
    private static synchronized Session getSession() {

        if (wrSession == null) {
            wrSession = sessionFactory.openSession();
        }

        return wrSession;
    }

    /**
     * Closes the shared session if it is open and opens a new one. The delete methods call this
     * after a failed transaction.
     */
    private static synchronized void newSession() {
        closeSession();
        wrSession = sessionFactory.openSession();
    }

    /**
     * Does nothing when no session exists or the current one is already closed.
     */
    public static synchronized void closeSession() {
        if (wrSession != null && wrSession.isOpen()) {
            wrSession.close();
        }
    }

    static {
        configuration = new Configuration();


        // The database lives at ~/.gardenex/gardenex.db.
        File configFolder = new File(System.getProperty("user.home"));
        File file = new File(configFolder, ".gardenex");

        // configure() with no argument loads Hibernate's default configuration resource. It runs
        // before the setProperty calls, so the URL set next replaces any URL from that resource.
        configuration.configure();

        // If the folder neither exists nor can be created, the connection URL from the
        // configuration resource stays in effect.
        if (file.exists() || file.mkdirs()) {
            // A journal file left by an earlier run stays: SQLite rolls its unfinished transaction
            // back when the first connection opens.
            configuration.setProperty("hibernate.connection.url", "jdbc:sqlite:" + file.getAbsolutePath() + File.separator + "gardenex.db");
        }
        configuration.setProperty("busy_timeout", "3000");
        Properties properties = configuration.getProperties();

        // Built from the properties after all overrides, so the URL set above is the one used. The
        // configuration's own builder is taken because it holds the entity mappings of the
        // config resource; a new builder would leave every entity unknown.
        serviceRegistry = configuration.getStandardServiceRegistryBuilder().applySettings(properties).build();
        // The factory is built once here. All sessions in this class come from it.
        sessionFactory = configuration.buildSessionFactory(serviceRegistry);

    }

    /**
     * Session.get yields null when no row has the key; that null is returned as is, and
     * getAccountById relies on it.
     */
    public static <T> T loadObject(Class<T> clazz, Serializable pk) throws SQLException {

        org.hibernate.Session session = null;
        T object = null;

        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            object = session.get(clazz, pk);

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return object;
    }

    /**
     * Synchronized as well as locked. After commit the object is evicted, so it is no longer tied
     * to the session before that session closes.
     */
    public static synchronized void deleteObject(Object o) throws SQLException {

        org.hibernate.Session session = null;
        org.hibernate.Transaction tx = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            tx = session.beginTransaction();
            session.delete(o);
            tx.commit();
            session.flush();
            session.evict(o);
        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            try {
                tx.rollback();
                // Errors during rollback or session replacement are ignored, so the caller
                // receives the original HibernateException wrapped in SQLException.
                newSession();
            } catch (Exception ignore) {
            }
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }
        // Logged only on success, since the failure path has already thrown.
        logger.d(DatabaseUtils.class.getSimpleName(), MessageFormat.format("DU: delete object end {0}", o.toString()));
    }

    /**
     * saveOrUpdate inserts an object with no identifier and updates one that has one. The flush
     * writes the SQL inside the transaction before the commit. Unlike deleteObject, a failure here
     * does not replace the shared session.
     */
    public static synchronized void saveOrUpdateObject(Object o) throws SQLException {

        org.hibernate.Session session = null;
        org.hibernate.Transaction tx = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            tx = session.beginTransaction();
            logger.d(o.toString());
            session.saveOrUpdate(o);
            session.flush();
            tx.commit();
            session.evict(o);
        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            try {
                tx.rollback();
            } catch (Exception ignore) {
            }
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }
        logger.d(DatabaseUtils.class.getSimpleName(), MessageFormat.format("DU: save of update end {0}", o.toString()));
    }

    /**
     * Returns every account row in no set order, as an unchecked list from the HQL query.
     */
    public static List<EGardenexAccount> getAccounts() throws SQLException {
        org.hibernate.Session session = null;
        List<EGardenexAccount> object = null;
        try {

            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            object = session.createQuery("from EGardenexAccount").list();
        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return object;
    }

    public static boolean accountExists(EGardenexAccount account) throws SQLException {
        org.hibernate.Session session = null;
        List list = null;
        try {

            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            // The account's own row is excluded by id, so this finds another account with the same
            // domain and login. An account not saved yet has no id and binds EMPTY, since
            // "a.id <> null" is never true in SQL.
            list = session.createQuery("select a from EGardenexAccount a where a.domain = :domain and a.login = :login and a.id <> :id")
                    .setParameter("domain", account.getDomain())
                    .setParameter("login", account.getLogin())
                    .setParameter("id", account.getId() == null ? EGardenexAccount.EMPTY : account.getId())
                    .list();
        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        // True when at least one other account has the same domain and login.
        return list != null && !list.isEmpty();
    }

    /**
     * One bulk HQL delete removes the account's file records in a single statement without loading
     * them. Example: rootId 5 deletes every EFileRecord whose account id is 5 and touches no other
     * account.
     */
    public static synchronized void deleteFileRecordsByRootId(Integer rootId) throws SQLException {

        org.hibernate.Session session = null;
        org.hibernate.Transaction tx = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            tx = session.beginTransaction();

            Query query = session.createQuery("delete from EFileRecord a where a.account.id = :rootId ").setParameter("rootId", rootId);
            query.executeUpdate();

            tx.commit();

            session.flush();

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            try {
                tx.rollback();
                newSession();
            } catch (Exception ignore) {
            }
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

    }

    /**
     * Returns the first matching exclude, or null when none matches.
     */
    public static ESyncExclude getExclude(String path, Integer id) throws SQLException {
        org.hibernate.Session session = null;
        ESyncExclude exclude = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            // The path matches exactly, case included.
            Query query = session.createQuery("select a from ESyncExclude a where a.account.id = :accID and a.fullPath = :path order by a.fullPath ")
                    .setParameter("accID", id)
                    .setParameter("path", path)
                    ;
            List list = query.list();

            if (list != null && !list.isEmpty()) exclude = (ESyncExclude) list.get(0);

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return exclude;
    }

    /**
     * All excludes of the account sorted by full path; the result is empty when it has none.
     */
    public static List<ESyncExclude> getExcludes(Integer id) throws SQLException {
        org.hibernate.Session session = null;
        List<ESyncExclude> list = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            Query query = session.createQuery("select a from ESyncExclude a where a.account.id = :accID order by a.fullPath ")
                    .setParameter("accID", id);
            list = query.list();

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return list;
    }


    /**
     * Same query as getFileRecords, but only the first match is kept, or null when no record has
     * that path and name.
     */
    public static EFileRecord getFileRecord(String path, String name, Integer id) throws SQLException {
        org.hibernate.Session session = null;
        EFileRecord record = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            Query query = session.createQuery("select a from EFileRecord a where a.account.id = :accID and a.name = :name and a.path = :path order by a.path ")
                    .setParameter("accID", id)
                    .setParameter("name", name)
                    .setParameter("path", path);
            List list = query.list();

            if (list != null && !list.isEmpty()) record = (EFileRecord) list.get(0);

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return record;
    }

    /**
     * The parameters come in the order name, path, id, unlike getFileRecord, which takes path
     * first.
     */
    public static List<EFileRecord> getFileRecords(String name, String path, Integer id) throws SQLException {
        org.hibernate.Session session = null;
        List<EFileRecord> list = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            Query query = session.createQuery("select a from EFileRecord a where a.account.id = :accID and a.name = :name and a.path = :path order by a.path ")
                    .setParameter("accID", id)
                    .setParameter("name", name)
                    .setParameter("path", path);
            list = query.list();

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return list;
    }

    /**
     * Every record of the account ordered by path, with no filter on status or folder.
     */
    public static List<EFileRecord> tree(Integer id) throws SQLException {
        org.hibernate.Session session = null;
        List<EFileRecord> list = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            Query query = session.createQuery("select a from EFileRecord a where a.account.id = :accID order by a.path ")
                    .setParameter("accID", id);
            list = query.list();

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return list;
    }


    public static List<EFileRecord> tree(FileMetaData path, Integer id) throws SQLException {
        if (path.getFullPath().equals("/")) return tree(id); // the root: every record
        org.hibernate.Session session = null;
        List<EFileRecord> list = null;
        String filePath = path.getPath();
        // A parent path of "/" becomes "". Example: for "/a" (path "/", name "a"), the entry
        // itself is found with path "" and name "a", and its children are found with path "/a".
        if(filePath.equals("/")) filePath="";

        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            // The entry plus everything below it. For "/a/b" (path "/a", name "b"), this matches
            // records whose path is "/a/b" (direct children) or "/a/b/..." (deeper entries), and
            // the record with path "/a" and name "b" itself. In the pattern for the deeper entries,
            // a % or _ of the path itself is escaped with !.
            Query query = session.createQuery("select a from EFileRecord a where a.account.id = :accID and ( " +
                    " a.path = :fullpath or " +
                    " a.path like :fullpath2 escape '!' or ( a.path = :path and a.name = :name ) ) order by a.path ")
                    .setParameter("name", path.getName())
                    .setParameter("path", filePath)
                    .setParameter("accID", id)
                    .setParameter("fullpath", path.getFullPath())
                    .setParameter("fullpath2", path.getFullPath().replace("!", "!!").replace("%", "!%").replace("_", "!_") + "/%")
            ;
            list = query.list();

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return list;
    }

    public static List<EFileRecord> syncedRecordsTree(Integer id) throws SQLException {
        org.hibernate.Session session = null;
        List<EFileRecord> list = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
            // The status is compared with the enum constant named in the HQL, so only records
            // marked SYNCHRONIZED are returned, ordered by path.
            Query query = session.createQuery("select a from EFileRecord a where a.account.id = :accID and " +
                    "a.status =  com.gardenex.sync.dto.FileStatus.SYNCHRONIZED order by a.path ")
                    .setParameter("accID", id)
                    ;
            list = query.list();

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return list;

    }

    public static List<EFileRecord> unSyncedRecordsTree(Integer id) throws SQLException {
        org.hibernate.Session session = null;
        List<EFileRecord> list = null;
        try {
            readWriteLock.writeLock().lock();
            session = sessionFactory.openSession();
           // Uses the same condition as syncedRecordsTree, negated, to list the records whose
           // status is not SYNCHRONIZED.
           Query query = session.createQuery("select a from EFileRecord a where a.account.id = :accID and " +
                    "not a.status =  com.gardenex.sync.dto.FileStatus.SYNCHRONIZED order by a.path ")
                    .setParameter("accID", id);
            list = query.list();

        } catch (HibernateException ex) {
            logger.e(DatabaseUtils.class.getSimpleName(), ex);
            throw new SQLException(ex);
        } finally {
            session.close();
            readWriteLock.writeLock().unlock();
        }

        return list;

    }
}
