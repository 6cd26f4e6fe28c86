/*
 * Builds one DAO for each table over a single DbHelper and hands them out. Each getter returns the
 * same instance for the life of the manager.
 */
package cn.velnebex.aider.ttpao.io.db;

import cn.velnebex.aider.ttpao.io.db.dao.DaoBase;
import cn.velnebex.aider.ttpao.io.db.dao.GamePkgDao;
import cn.velnebex.aider.ttpao.io.db.dao.PkgNameDao;
import cn.velnebex.aider.ttpao.io.db.dao.PostTypeDao;
import cn.velnebex.aider.ttpao.io.db.dao.SearchDao;
import cn.velnebex.aider.ttpao.io.db.dao.AccountDao;

public final class DaoManager extends DaoBase {

    private AccountDao accountDao;
    private SearchDao  searchDao;
    private GamePkgDao gamePkgDao;
    private PkgNameDao pkgNameDao;
    private PostTypeDao postTypeDao;

    /**
     * All five DAOs are created at once and share the helper passed in, so they work on the same
     * database.
     */
    public DaoManager(DbHelper helper) {
        super(helper);
        accountDao = new AccountDao(helper);
        searchDao = new SearchDao(helper);
        gamePkgDao = new GamePkgDao(helper);
        pkgNameDao = new PkgNameDao(helper);
        postTypeDao = new PostTypeDao(helper);
    }

    public final PostTypeDao getPostTypeDao() {
        return postTypeDao;
    }

    public final PkgNameDao getPkgNameDao() {
        return pkgNameDao;
    }

    public final AccountDao getAccountDao() {
        return accountDao;
    }

    public final SearchDao getSearchDao() {
        return searchDao;
    }

    public final GamePkgDao getGamePkgDao() {
        return gamePkgDao;
    }
}
