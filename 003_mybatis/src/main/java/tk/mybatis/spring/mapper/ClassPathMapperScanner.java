/*
 * Spring mapper scanner that has the parent build each found mapper through this package's
 * MapperFactoryBean.
 */
package tk.mybatis.spring.mapper;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;

/**
 * MyBatis基础扫描器
 */
public class ClassPathMapperScanner extends org.mybatis.spring.mapper.ClassPathMapperScanner {

  /**
   * Field initializers run after super(registry) returns, so this is non-null when passed on.
   */
  private MapperFactoryBean<?> mapperFactoryBean = new MapperFactoryBean<>();

  public ClassPathMapperScanner(BeanDefinitionRegistry registry) {
    super(registry);
    // 使用本包的 MapperFactoryBean 创建扫描到的 Mapper Bean
    super.setMapperFactoryBean(this.mapperFactoryBean);
  }
}
