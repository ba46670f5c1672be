/*
 * Builds the "manage" data source and a MyBatis-Plus session factory bound to it, and the mapper
 * interfaces in the manage mapper package are scanned against that factory. One setting, the
 * configured database type, picks both the pagination dialect and the folder the mapper XML files
 * are loaded from. A SQL logging interceptor is added in front of pagination whenever the code is
 * not running from a packaged jar or SQL debugging is switched on. The factory also gets a global
 * config with the startup banner turned off.
 */
package com.telrevel.doc.config3;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.telrevel.doc.util.DataSourceFactory;
import com.telrevel.doc.x.sqllog.SqlLogInterceptor;

import java.util.Objects;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@MapperScan(value="com.telrevel.doc.data.repository.manage.mapper", sqlSessionFactoryRef = "manageSqlSessionFactory")
public class DataSourceConfig {

    /**
     * Defaults to mysql; only a value equal to DbType.DM.getDb() switches to DM, and any other
     * value falls back to the MySQL dialect and mapper folder.
     */
    @Value("${aibp.doc.manage.datasource.type:mysql}")
    public String dbType;
    @Value("${aibp.doc.manage.datasource.driverClassName}")
    public String driverClassName;
    @Value("${aibp.doc.manage.datasource.url}")
    public String url;
    @Value("${aibp.doc.manage.datasource.username}")
    public String username;
    @Value("${aibp.doc.manage.datasource.password}")
    public String password;
    /**
     * Forces SQL logging on even inside a packaged jar; defaults to false.
     */
    @Value("${aibp.doc.manage.debugger.sql:false}")
    public boolean debuggerSql;

    @Bean(name = "manageDatasource")
    public DataSource manageDataSource() throws Exception {
        return DataSourceFactory.createDataSource(driverClassName, url, username, password, false);
    }
    @Bean(name="manageSqlSessionFactory")
    public MybatisSqlSessionFactoryBean sqlSessionFactory(@Qualifier("manageDatasource") DataSource dataSource) throws Exception {
        MybatisSqlSessionFactoryBean factoryBean = new MybatisSqlSessionFactoryBean();
        factoryBean.setDataSource(dataSource);
        DbType pageType = DbType.MYSQL;
        String packageName  = "classpath:/mapper/mysql/*Mapper.xml";
        // The dialect and the XML folder are switched together, so the pagination SQL always
        // matches the mapper set that is loaded.
        if (Objects.equals(dbType, DbType.DM.getDb())) {
            pageType = DbType.DM;
            packageName  = "classpath:/mapper/dm/*Mapper.xml";
        }

        //mybatis-plus分页插件
        MybatisPlusInterceptor mybatisPlusInterceptor = new MybatisPlusInterceptor();
        // The pagination interceptor must get the same dialect as the database, or it builds its
        // paging clause for the wrong syntax.
        PaginationInnerInterceptor paginationInnerInterceptor = new PaginationInnerInterceptor(pageType);
        mybatisPlusInterceptor.addInnerInterceptor(paginationInnerInterceptor);

        // Gives the location the class was loaded from: a jar file when packaged, a class
        // directory when run from an IDE or build tool.
        String path = new ApplicationHome(this.getClass()).getSource().getPath();
        // For example, "app.jar" with debuggerSql false gets pagination only, while a classes
        // directory, or a jar with debuggerSql true, also gets SQL logging.
        if (path.endsWith(".jar") && !debuggerSql) {
            factoryBean.setPlugins(new Interceptor[]{mybatisPlusInterceptor});
        } else {
            factoryBean.setPlugins(new Interceptor[]{new SqlLogInterceptor(), mybatisPlusInterceptor});
        }
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // The pattern matches only files ending in Mapper.xml directly inside the chosen folder,
        // not in subfolders.
        factoryBean.setMapperLocations(resolver.getResources(packageName));

        GlobalConfig globalConfig = new GlobalConfig();
        globalConfig.setBanner(false);
        factoryBean.setGlobalConfig(globalConfig);
        return factoryBean;
    }
}
