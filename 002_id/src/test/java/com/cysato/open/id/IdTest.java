/*
 * Exercises the id starter against MariaDB: per-category ranges are reserved in t_id and handed
 * out in order from memory. A static block drops t_id before the Spring context starts, so the
 * starter's create-when-missing path runs. Tests cover adaptive and fixed steps, uniqueness across
 * concurrent generators of one category, refused requests, the registry of named factories and
 * failing starts. num reads the stored next free number through the starter's own pool.
 */
package com.cysato.open.id;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.cysato.open.id.exception.IdException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class IdTest {

    static {
        // t_id is created by the starter when it is missing
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/cysato_test", "cysato", "cysato");
             Statement statement = connection.createStatement()) {
            // This runs when the class loads, before the Spring context and the starter that
            // recreates the table.
            statement.execute("drop table if exists t_id");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private IdFactory idFactory;

    @Autowired
    private CysatoIdProperties properties;

    /**
     * Returns the starter's shared pool, so the test reads the same database the generators write.
     */
    private DataSource dataSource() {
        return SqlUtil.createOrGetDataSource(properties);
    }

    private static String category() {
        return "test-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The stored num is the first number not yet reserved by any load.
     */
    private long num(String category) {
        return new JdbcTemplate(dataSource()).queryForObject("select num from t_id where category = ?", Long.class, category);
    }

    @Test
    void newCategoryCountsFromOneAcrossRangeLoads() {
        String category = category();
        IdGenerate generate = IdUtil.createCategory(category);
        // The auto-configured factory is the one registered as the default in IdContext.
        assertThat(idFactory).isSameAs(IdContext.getIdFactory());

        assertThat(generate.next()).isEqualTo(1);
        // the first adaptive load reserves 1..3
        assertThat(num(category)).isEqualTo(4);
        // 2499 more ids cross several loads, and each id must follow the previous one without a
        // gap.
        for (long expected = 2; expected <= 2500; expected++) {
            assertThat(generate.next()).isEqualTo(expected);
        }
        // later loads grow the step, up to 1000 ids past the start
        assertThat(num(category)).isBetween(2501L, 3505L);
    }

    @Test
    void fixedStepReservesThatManyAhead() {
        String category = category();
        // With step 5 a load takes 1 through 6 and stores 7, so each load covers step + 1 ids.
        IdGenerate generate = idFactory.create(category, new JdbcIdConfig(5));
        assertThat(generate.next()).isEqualTo(1);
        assertThat(num(category)).isEqualTo(7);
        // Takes 2 through 6, using up the first range.
        for (int i = 2; i <= 6; i++) {
            generate.next();
        }
        // The second load starts at 7 and stores 13.
        assertThat(generate.next()).isEqualTo(7);
        assertThat(num(category)).isEqualTo(13);
    }

    @Test
    void generatorsOfOneCategoryNeverShareAnId() throws Exception {
        String category = category();
        // A concurrent set, since four threads add to it.
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> futures = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            futures.add(pool.submit(() -> {
                // Each thread has its own generator with step 3, so loads come often and compete
                // for the same t_id row.
                IdGenerate generate = idFactory.create(category, new JdbcIdConfig(3));
                for (int i = 0; i < 200; i++) {
                    // add is false on a duplicate, which fails the test.
                    assertThat(ids.add(generate.next())).isTrue();
                }
            }));
        }
        for (Future<?> future : futures) {
            future.get();
        }
        pool.shutdown();
        // Four threads times 200 ids, all distinct.
        assertThat(ids).hasSize(800);
    }

    @Test
    void invalidRequestsAreRefused() {
        assertThatThrownBy(() -> IdUtil.createCategory(" ")).isInstanceOf(IdException.class).hasMessage("category is empty");
        // 41 characters is refused, and 40 is accepted below.
        assertThatThrownBy(() -> IdUtil.createCategory("x".repeat(41))).isInstanceOf(IdException.class)
                .hasMessage("category max length 40");
        assertThat(IdUtil.createCategory("x".repeat(40))).isNotNull();
        // A null config is refused at create, while a bad step is found only when next loads a
        // range.
        assertThatThrownBy(() -> idFactory.create(category(), null)).isInstanceOf(IdException.class).hasMessage("config is null");
        assertThatThrownBy(() -> idFactory.create(category(), new JdbcIdConfig(0)).next()).isInstanceOf(IdException.class)
                .hasMessage("config step error : 0");
        assertThatThrownBy(() -> idFactory.create(category(), new JdbcIdConfig(-2)).next()).isInstanceOf(IdException.class);
        // no retry allowed: the range can't be loaded
        assertThatThrownBy(() -> idFactory.create(category(), new JdbcIdConfig(0, 5)).next()).isInstanceOf(IdException.class)
                .hasMessageStartingWith("cysato-id load table setp to memory error");
    }

    @Test
    void factoryNamesAreUnique() {
        // The auto-configuration has already registered the name default, so a second default
        // factory is refused.
        assertThatThrownBy(() -> IdFactoryBuilder.buildJdbcFactory(dataSource(), false)).isInstanceOf(IdException.class)
                .hasMessage("IdFactory name is repeat : default");
        // A new name registers beside the default, which stays the factory returned without a
        // name.
        IdFactory other = IdFactoryBuilder.buildJdbcFactory("other", dataSource(), true);
        assertThat(IdContext.getIdFactory("other")).isSameAs(other);
        assertThat(IdContext.getIdFactory()).isSameAs(idFactory);
        // A blank name is refused.
        assertThatThrownBy(() -> IdFactoryBuilder.buildJdbcFactory(" ", dataSource(), true)).isInstanceOf(IdException.class);
    }

    @Test
    void startWithoutUrlFails() {
        // With no cysato.id.jdbc properties the start fails with an IdException as root cause.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(IdAutoConfiguration.class))
                .run(context -> assertThat(context).getFailure().hasRootCauseInstanceOf(IdException.class)
                        .hasRootCauseMessage("cysato-id datasource not configuration"));
        // A username without a url still fails.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(IdAutoConfiguration.class))
                .withPropertyValues("cysato.id.jdbc.username=cysato")
                .run(context -> assertThat(context).getFailure().hasRootCauseInstanceOf(IdException.class));
    }
}
